// Stand-ins for the FlutterFire auth plugin (outside code, not served here): getIdToken
// replies with the signed-in user's id, or an error when nobody is signed in.
package io.flutter.plugins.firebase.auth

import com.google.firebase.auth.FirebaseAuth

class GeneratedAndroidFirebaseAuth {
    class AuthPigeonFirebaseApp(val appName: String)

    interface Result<T> {
        fun success(result: T)
        fun error(error: Throwable)
    }
}

object FlutterFirebaseAuthUser {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun getIdToken(app: GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp?, result: GeneratedAndroidFirebaseAuth.Result<*>?, forceRefresh: Boolean?) {
        val reply = result as GeneratedAndroidFirebaseAuth.Result<Any?>? ?: return
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) reply.error(IllegalStateException("No user is signed in")) else reply.success(user.uid)
    }
}

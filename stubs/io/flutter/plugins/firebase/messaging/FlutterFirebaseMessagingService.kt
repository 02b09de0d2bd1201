// Stand-in for the FlutterFire messaging plugin's service (outside code, not served here): a
// Service whose onMessageReceived hands the message on to the Dart side, here a list that a run
// can read.
package io.flutter.plugins.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.firebase.messaging.RemoteMessage

open class FlutterFirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {
        handedToDart.add(remoteMessage)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Messages handed on to the Dart side, oldest first. */
        @JvmField
        val handedToDart = ArrayList<RemoteMessage>()
    }
}

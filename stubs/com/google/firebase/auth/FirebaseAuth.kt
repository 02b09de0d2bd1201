// Stand-in for Firebase Auth (a sign-in service, not rebuilt here): nobody is signed in until a
// run sets currentUser.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String)

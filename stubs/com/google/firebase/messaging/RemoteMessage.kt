// Stand-in for Firebase Messaging's RemoteMessage (outside code, not served here): a push
// message's data payload.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)

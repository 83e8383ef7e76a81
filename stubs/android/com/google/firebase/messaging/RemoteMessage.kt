// Stand-in for Firebase's RemoteMessage (the cloud can't be had): the data map (and optional notification) a run hands over.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}

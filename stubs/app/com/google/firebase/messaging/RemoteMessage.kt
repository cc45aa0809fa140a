// Stand-in for Firebase Cloud Messaging's push message: "title" and "body" make its notification,
// and every extra is data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle) {
    class Notification(val title: String?, val body: String?)

    val data: Map<String, String> = extras.keySet().associateWith { extras.getString(it).orEmpty() }
    /**
     * Never null here, unlike in Firebase for data-only messages.
     */
    val notification = Notification(extras.getString("title"), extras.getString("body"))
}

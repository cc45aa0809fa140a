// Stand-in for Firebase Cloud Messaging's service: a push message comes as the extras of the
// intent that starts it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onMessageReceived(RemoteMessage(intent?.extras ?: Bundle()))
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}

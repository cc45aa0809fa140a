/*
 * Posts a custom-layout notification for each incoming push message and sends each new push token
 * to the server. onMessageReceived passes the title, body and data "url" to showNotification,
 * which uses buildNotificationView for the layout. onNewToken passes the token to
 * sendTokenToServer, which posts it with the device id in the background. channelId links the
 * builder to the channel it creates.
 */
package com.garrator

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import network.ApiClient

class FirebaseMessage : FirebaseMessagingService() {
    /**
     * Used both by the builder and by the channel created in showNotification; the two must match
     * for the notification to land in that channel.
     */
    private var channelId="web_ app"

    /**
     * Fills the title, message and icon views of R.layout.notification; these views are the whole
     * visible content, because showNotification passes the result to setContent.
     */
    private fun buildNotificationView(noteTitle: String, noteMessage: String): RemoteViews {
        val notificationLayout = RemoteViews(applicationContext.packageName, R.layout.notification)
        notificationLayout.setTextViewText(R.id.title, noteTitle)
        notificationLayout.setTextViewText(R.id.message, noteMessage)
        notificationLayout.setImageViewResource(R.id.icon, R.drawable.ic_logo)
        return notificationLayout
    }

    private fun sendTokenToServer(token: String) {
        Log.d("MyFirebaseMsgService", "sendRegistrationTokenToServer($token)")
        // A null ANDROID_ID becomes an empty string, so the request map never holds null.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val params = hashMapOf<String, Any>("fcmtoken" to token, "deviceid" to deviceId)
        // Runs in GlobalScope on the IO dispatcher, so it is not tied to this service; any failure
        // is dropped silently, and the response is ignored.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                ApiClient.service.sendDeviceToken(params).await()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Tapping opens url outside the app when it starts with "http", otherwise it opens
     * MainActivity.
     */
    private fun showNotification(title: String, body: String, url: String) {
        var notificationBuilder: NotificationCompat.Builder
        var intent: Intent? = null
        // Web links open in the browser, everything else opens the app
        if (url.startsWith("http")) {

            intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } else {
            intent = Intent(this, MainActivity::class.java)
        }
        // If MainActivity is already on the back stack, the activities above it are cleared
        // instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required when targeting Android 12 or later; request code 0 is used
        // for every notification.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // Vibration pattern: wait 1000 ms, then on 1 s, off 1 s, on 1 s, off 1 s.
        notificationBuilder =
            NotificationCompat.Builder(applicationContext, channelId).setSmallIcon(R.drawable.ic_logo)// small icon
                .setAutoCancel(true).setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000)).setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)

        notificationBuilder.setContent(buildNotificationView(title, body))
        val mNotificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating a channel that already exists does not add a
        // second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId, "web_app", NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // Fixed id 0, so each new message replaces the notification still on screen.
        mNotificationManager.notify(0, notificationBuilder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // A message without a notification part gives empty title and body; a missing "url" key
        // gives the string "null", which fails the "http" check, so tapping opens MainActivity.
        showNotification(
            remoteMessage.notification?.title ?: "",
            remoteMessage.notification?.body ?: "",
            remoteMessage.data["url"].toString()
        )
    }

    override fun onNewToken(token: String) {
        Log.d("MyFirebaseMsgService", "Refreshed token: $token")
        sendTokenToServer(token)
    }

}

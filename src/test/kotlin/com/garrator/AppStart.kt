/*
 * Runs the app once under Robolectric, as system properties describe, and prints what it shows.
 * The properties can redirect the API and set the device id. A title property turns the run into a
 * push delivered to FirebaseMessage; otherwise MainActivity starts with the given extras. Either
 * way the run ends by printing toasts, started intents and posted notifications.
 */
package com.garrator

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import network.ApiClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The start: runs the app on a device with internet and prints what a user would see. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Reuses AppTest's setup, which gives the active network the internet capability.
        AppTest().online()
        System.getProperty("api")?.let { ApiClient.baseUrl = it }
        System.getProperty("deviceid")?.let { Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, it) }
        val intent = Intent(app, MainActivity::class.java)
        // Only properties that are set become extras.
        listOf("url", "title", "body").forEach { k -> System.getProperty(k)?.let { intent.putExtra(k, it) } }
        if (intent.hasExtra("title")) {
            Robolectric.buildService(FirebaseMessage::class.java, intent).create().startCommand(0, 1)
        } else {
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            // Allows about three seconds for background work such as the token post, running the
            // main looper's queued tasks every 100 ms.
            repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            println("Offline image shown: " + activity.findViewById<View>(R.id.noInternetImage).isShown)
            println("Activity finishing: " + activity.isFinishing)
        }
        // The toast text is read by reflection from the shadow's text field.
        shadowOf(app).shownToasts.forEach { println("Toast: " + ReflectionHelpers.getField(shadowOf(it), "text")) }
        // Each call removes one intent from the queue, and null ends the sequence.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("Started: " + it.toUri(0)) }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            // Inflates the notification's custom RemoteViews so that its title and message views
            // can be read.
            val view = it.contentView.apply(app, null)
            println("Notification on ${it.channelId}: " + view.findViewById<TextView>(R.id.title).text + " / " +
                view.findViewById<TextView>(R.id.message).text + "; a tap opens " + shadowOf(it.contentIntent).savedIntent.toUri(0))
        }
    }
}

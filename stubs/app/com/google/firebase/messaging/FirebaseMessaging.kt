// Stand-in for Firebase Cloud Messaging, whose tokens come from Google's servers: it issues a
// random token itself and keeps it for as long as the app is installed.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token get() = Tasks.forResult<String?>(
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null).let {
            val prefs = (it as Context).getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)
            prefs.getString("token", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
        })

    companion object {
        // Builds a new instance on every call, unlike Firebase, which returns one shared default
        // instance.
        @JvmStatic
        fun getInstance() = FirebaseMessaging()
    }
}

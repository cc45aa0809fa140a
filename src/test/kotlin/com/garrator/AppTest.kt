/*
 * Robolectric tests that pin down what MainActivity and FirebaseMessage do. Each test builds a
 * fresh activity or service and reads the outcome from shadows: the WebView's last loaded URL and
 * call counts, the application's queue of started intents, shown toasts and posted notifications.
 * Token posts go to a MockWebServer that useServer puts behind ApiClient. online runs before every
 * test, so the app sees an internet connection unless a test removes it.
 */
package com.garrator

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.*
import android.content.Intent
import android.content.pm.PackageManager
import android.net.*
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.*
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import network.ApiClient
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The start page, loaded when no url extra is given.
     */
    private val login = "https://www.careerboard.example/login"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stopServer
     * shuts down afterwards.
     */
    private val server = MockWebServer()

    @Before fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) })
    }

    @After fun stopServer() = server.shutdown()

    /**
     * setup() creates, starts, resumes and shows the activity; a null intent leaves Robolectric's
     * default launch intent.
     */
    private fun controller(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun start(intent: Intent? = null): MainActivity = controller(intent).get()
    private fun webView(a: Activity) = a.findViewById<WebView>(R.id.webview)
    private fun web(a: Activity) = shadowOf(webView(a))
    /**
     * Drains the started-intent queue, so a later call sees only the intents started since the
     * last one.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
    private fun opened() = started().filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }
    private fun useServer(vararg statuses: Int) {
        // Queues one JSON reply in ApiResponse's shape for each status, served one per request in
        // order; useServer(200, 400) answers the first post with 200 and the second with 400.
        statuses.forEach { server.enqueue(MockResponse().setBody("""{"status":$it,"message":"reply $it"}""")) }
        // Setting baseUrl rebuilds ApiClient.service, so later posts go to this server.
        ApiClient.baseUrl = server.url("/").toString()
    }

    /**
     * The push arrives as the extras of the start intent; single() fails unless exactly one
     * notification was posted.
     */
    private fun push(vararg extras: Pair<String, String>): Notification {
        val intent = Intent().apply { extras.forEach { putExtra(it.first, it.second) } }
        Robolectric.buildService(FirebaseMessage::class.java, intent).create().startCommand(0, 1)
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    @Test fun startLoadsLoginPage() = assertEquals(login, web(start()).lastLoadedUrl)

    @Test fun startSendsTokenAndDeviceIdAndToastsOnlyNon200Message() {
        useServer(200, 400)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "phone-1")
        start()
        // takeRequest gives null when no request arrives within 5 seconds, and !! turns that into
        // a failure.
        val body = server.takeRequest(5, SECONDS)!!.body.readUtf8()
        // The token must have at least one character after the equals sign.
        assertTrue(body, body.contains("deviceid=phone-1") && Regex("fcmtoken=[^&]").containsMatchIn(body))
        start()
        // Polls for up to 5 seconds, idling the main looper so that the reply's toast gets shown.
        repeat(50) { if (ShadowToast.shownToastCount() == 0) Thread.sleep(100).also { shadowOf(Looper.getMainLooper()).idle() } }
        // There is exactly one toast: the 400 reply's message is shown and the 200 reply's is not.
        assertEquals(1 to "reply 400", ShadowToast.shownToastCount() to ShadowToast.getTextOfLatestToast())
    }

    @Test fun newTokenReachesApi() {
        useServer(200)
        // Calls onNewToken directly; no activity is needed for the token to reach the API.
        Robolectric.buildService(FirebaseMessage::class.java).create().get().onNewToken("tok-9")
        assertTrue(server.takeRequest(5, SECONDS)!!.body.readUtf8().contains("fcmtoken=tok-9"))
    }

    @Test fun pushShowsNotificationOnChannelThatOpensHttpUrlInBrowser() {
        val n = push("title" to "New job", "body" to "Apply now", "url" to "https://jobs.example/1")
        val view = n.contentView.apply(app, null)
        assertEquals("New job", view.findViewById<TextView>(R.id.title).text)
        assertEquals("Apply now", view.findViewById<TextView>(R.id.message).text)
        // The channel must exist, because from Android 8 on a notification posted on an unknown
        // channel is not shown.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId))
        // The tap intent carries the url extra as its data.
        assertEquals("https://jobs.example/1", shadowOf(n.contentIntent).savedIntent.dataString)
    }

    @Test fun pushWithoutUrlOpensApp() {
        val tap = shadowOf(push("title" to "Hi").contentIntent).savedIntent
        // Without a url, the tap intent names MainActivity as its component.
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
    }

    @Test fun urlExtraOpensBrowserFinishesAndLoadsNoPage() {
        val a = start(Intent(app, MainActivity::class.java).putExtra("url", "https://jobs.example/1"))
        // With a url extra, the activity hands the URL to another app and finishes before loading
        // the start page.
        assertTrue(a.isFinishing)
        assertEquals(listOf("https://jobs.example/1"), opened())
        assertNull(web(a).lastLoadedUrl)
    }

    @Test fun progressHidesAt100AndShowsOnNextLoad() {
        val a = start()
        val bar = a.findViewById<View>(R.id.progressM)
        web(a).webChromeClient.onProgressChanged(webView(a), 100)
        assertEquals(View.GONE, bar.visibility)
        web(a).webChromeClient.onProgressChanged(webView(a), 20)
        assertEquals(View.VISIBLE, bar.visibility)
    }

    @Test fun refreshReloadsViewedPageAndIsEnabledOnlyAtTopWhileStarted() {
        val controller = controller()
        val web = webView(controller.get())
        val swipe = controller.get().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipe.isRefreshing = true
        // The listener is fetched by reflection so that a refresh can fire without a touch
        // gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertFalse(swipe.isRefreshing)
        // A refresh reloads the current page once instead of loading a URL anew.
        assertEquals(1 to login, shadowOf(web).let { it.reloadInvocations to it.lastLoadedUrl })
        fun scrollTo(y: Int): Boolean {
            web.scrollY = y
            // Runs the view tree's scroll-changed listeners, through which the activity enables
            // refresh only at the top.
            ReflectionHelpers.callInstanceMethod<Unit>(swipe.viewTreeObserver, "dispatchOnScrollChanged")
            return swipe.isEnabled
        }
        assertFalse(scrollTo(300))
        assertTrue(scrollTo(0))
        // After stop, scrolling no longer changes the flag, so the true from the scroll to 0
        // stays.
        controller.pause().stop()
        assertTrue(scrollTo(300))
    }

    @Test fun offlineShowsNoticeAndStillLoads() {
        // With no networks, the activity finds no connection at start.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        val a = start()
        val image = a.findViewById<View>(R.id.noInternetImage)
        assertEquals(View.VISIBLE, image.visibility)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertEquals(login, web(a).lastLoadedUrl)
        online()
        // Re-checks the network after online() and hides the image.
        a.updateConnectivityState()
        assertEquals(View.GONE, image.visibility)
    }

    @Test fun partnerAndPhoneLinksGoToAnotherAppAndClose() {
        val a = start()
        // A partner-site page start and a tel: link both open in another app and finish their
        // activity.
        web(a).webViewClient.onPageStarted(webView(a), "https://www.partnersite.example/job", null)
        val b = start()
        // true keeps the WebView from loading the tel: link itself.
        assertTrue(web(b).webViewClient.shouldOverrideUrlLoading(webView(b), "tel:123"))
        assertTrue(a.isFinishing && b.isFinishing)
        assertEquals(setOf("https://www.partnersite.example/job", "tel:123"), opened().toSet())
        val c = start()
        // Makes startActivity throw when no app matches; the activity answers with the toast
        // checked below.
        shadowOf(app).checkActivities(true)
        c.onPageStarted("whatsapp:send", null)
        c.onExternalPageRequest("tel:1")
        assertEquals("No application found to handle it. Please install a web browser", ShadowToast.getTextOfLatestToast())
    }

    @Test fun backGoesBackElseExitsOnSecondPressWithin2s() {
        val a = start()
        web(a).setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, web(a).goBackInvocations)
        web(a).setCanGoBack(false)
        a.onBackPressed()
        // Waiting past 2 seconds makes the next press count as a first press again, giving two
        // toasts and no finish.
        Thread.sleep(2100)
        a.onBackPressed()
        assertEquals(2 to false, ShadowToast.shownToastCount() to a.isFinishing)
        // This press comes within 2 seconds of the last one, so the activity finishes.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun notificationPermissionIsAskedAgainWhenDenied() {
        // Robolectric records each permission request as a started ACTION_REQUEST_PERMISSIONS
        // intent.
        fun asks() = started().count { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val a = start()
        assertEquals(1, asks())
        for (again in 1 downTo 0) { // 0: denied for good
            // When a rationale may still be shown, a denial asks once more; when it may not, the
            // app stops asking, so asks() gives 1 and then 0.
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, again == 1)
            ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false) // as the system's reply does
            // Replays a denial with the code of the last request.
            a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode, arrayOf(POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals(again, asks())
        }
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Once the permission is granted, a new activity asks nothing.
        start()
        assertEquals(0, asks())
    }

    @Test fun fileInputPickerResultReachesPage() {
        val a = start()
        var picked: Array<Uri>? = null
        // The lambda takes the picked URIs, as a page's callback would.
        web(a).webChromeClient.onShowFileChooser(webView(a), { picked = it }, object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        })
        val file = Uri.parse("content://files/cv.pdf")
        // Delivers the picker's result to the activity under the request code it was started with;
        // the test passes only if the result reaches the page's callback.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(file, picked!!.single())
    }

    @Test fun lifecycleReachesWebView() {
        val controller = controller()
        val web = web(controller.get())
        assertTrue(web.wasOnResumeCalled())
        assertTrue(controller.pause().let { web.wasOnPauseCalled() })
        assertTrue(controller.stop().destroy().let { web.wasDestroyCalled() })
    }
}

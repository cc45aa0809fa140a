/*
 * Hosts the site in a single WebView and links the app to push messaging. onCreate binds the
 * views, requests notification permission, and may hand a notification "url" to the browser and
 * stop. Otherwise it fetches the push token to post with the device id and calls
 * updateConnectivityState, which sets up the web view. The AdvancedWebView callbacks send some
 * URLs to outside apps and finish the activity. A scroll listener, added in onStart and removed in
 * onStop, enables pull-to-refresh only at the page top. Back walks the web history, then exits on
 * a second press within 2 s.
 */
package com.garrator

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import im.delight.android.webview.AdvancedWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import loading.LoadingDrawable
import network.ApiClient
import util.ConnectivityNotice

class MainActivity : AppCompatActivity(), AdvancedWebView.Listener {
    private lateinit var webView: AdvancedWebView
    /**
     * Time in ms of the last back press made with no web history; starting at 0 makes the first
     * such press always show the toast.
     */
    private var lastBackPressTime: Long = 0
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var noInternetImage: ImageView
    /**
     * Holds the exact listener added in onStart, so onStop can remove that same instance.
     */
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null
    /**
     * Registered in a field initializer because registration must happen before the activity is
     * started.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        onPermissionResult(isGranted)
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions nothing
        // is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    private fun fetchFcmToken() {
        try {
            // The listener without an executor runs on the main thread; exceptions thrown while
            // starting the request are dropped.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                onFcmTokenComplete(task)
            }
        } catch (e: Exception) {
        }
    }
    private fun onFcmTokenComplete(task: Task<String?>) {
        if (!task.isSuccessful) {
            Log.w("ContentValues", "Fetching FCM registration token failed", task.exception)
            return
        }
        val token = task.result
        // Null or empty tokens are not sent.
        if (token != null && token != "") {
            sendDeviceToken(token)
            System.out.println("++device $token")
        }
    }
    private fun setupWebView() {
        webView = findViewById(R.id.webview)
        // This activity receives the page callbacks below (onPageStarted, onPageFinished and the
        // others).
        webView.setListener(this, this)
        webView.setMixedContentAllowed(false)
        webView.settings.javaScriptEnabled = true
        if (webView.url == null) webView.loadUrl("https://www.careerboard.example/login") else webView.reload()
        val progressM = findViewById<ProgressBar>(R.id.progressM)
        progressM.indeterminateDrawable = LoadingDrawable()
        webView.webChromeClient = ProgressWebChromeClient(progressM)
        // Set again on each setupWebView call, replacing the earlier listener.
        swipeRefreshLayout.setOnRefreshListener { onRefreshPage() }
    }

    private fun onRefreshPage() {
        updateConnectivityState()
        // The spinner is cleared at once; onPageFinished clears it again after the reload.
        swipeRefreshLayout.isRefreshing = false
    }

    private fun onScrollUpdateRefreshEnabled() {
        val scrollY = webView.scrollY
        // For example, at scrollY 120 a downward swipe scrolls the page instead of starting a
        // refresh.
        swipeRefreshLayout.isEnabled = scrollY == 0
    }
    private fun onPermissionResult(isGranted: Boolean) {
        // Asks again only while the system reports that a rationale should be shown; once that
        // returns false, no further request is made.
        if (!isGranted && shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            requestNotificationPermission()
        }
    }
    private fun sendDeviceToken(token: String) {
        val params: HashMap<String, Any> = HashMap()
        params["fcmtoken"] = token
        params["deviceid"] = "" + getDeviceId(this)
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // A 200 status is ignored; any other status shows the server message, switched to
                // the UI thread because the coroutine runs on IO.
                val res= ApiClient.service.sendDeviceToken(params).await()
                if (res != null) {
                    if (res.status == 200) {
                    } else {
                        runOnUiThread { Toast.makeText(this@MainActivity, res.message, Toast.LENGTH_SHORT).show() }
                    }
                }
            } catch (_: Exception) {
            }

        }
    }
    /**
     * Runs at start and on every pull-to-refresh. Either way it ends in setupWebView, which opens
     * the login page at start and reloads the page being viewed on a refresh.
     */
    fun updateConnectivityState() {
        // Get the connectivity manager
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Get the active network information
        val activeNetwork: Network? = connectivityManager.activeNetwork
        // With no active network both values are null, and the "== true" check below turns that
        // into not connected.
        val networkCapabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(activeNetwork)

        // Check if we have internet access
        val isConnected = networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // NET_CAPABILITY_INTERNET means the network claims internet access; it does not prove the
        // site is reachable.
        if (isConnected) {
            noInternetImage.visibility = View.GONE
        } else {
            // Show the "No Internet" image and message
            ConnectivityNotice.show(swipeRefreshLayout, this)

            noInternetImage.visibility = View.VISIBLE
        }
        // Runs whether or not a connection was found, so the page loads or reloads in both cases.
        setupWebView()
    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
    }

    override fun onDownloadRequested(
        url: String?, suggestedFilename: String?, mimeType: String?,
        contentLength: Long, contentDisposition: String?, userAgent: String?
    ) {
    }

    /**
     * Returns "" if reading ANDROID_ID throws.
     */
    fun getDeviceId(mContext: Context): String {
        return try {
            Settings.Secure
                .getString(mContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            ""
        }
    }
    /**
     * Errors other than a missing handler app are not caught here.
     */
    fun openExternalUrl(mContext: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            mContext.startActivity(intent)

        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                mContext,
                "No application found to handle it. Please install a web browser",
                Toast.LENGTH_LONG
            ).show()
            e.printStackTrace()
        }
    }
    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        // Pages of this site, and tel: or whatsapp: links, are handed to an outside app and the
        // activity is finished. Coming back to the app then starts it fresh.
        if(url!!.contains("https://www.partnersite.example/")){
            openExternalUrl(this, url)
            finish()
        }
        if (url.startsWith("tel:") || url.startsWith("whatsapp:")) {
            openExternalUrl(this, url)
            finish()
        }
    }

    override fun onExternalPageRequest(url: String?) {
        // External page requests go through the same checks; any other URL is ignored.
        onPageStarted(url, null)
    }

    override fun onPageFinished(url: String?) {
        swipeRefreshLayout.isRefreshing = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Forwarded so the web view receives results of activities it started.
        webView.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            val currentTimeMillis = System.currentTimeMillis()
            // For example, a press at 10000 ms and another at 11500 ms: 12000 > 11500, so the app
            // exits. A second press at 12500 ms only shows the toast and restarts the window.
            if (lastBackPressTime + 2000 > currentTimeMillis) {
                super.onBackPressed()
                finish()
            } else {
                Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show()
            }
            lastBackPressTime = currentTimeMillis
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The views must be assigned before updateConnectivityState, which reads these lateinit
        // fields, and before an early finish reaches onDestroy.
        webView = findViewById(R.id.webview)
        noInternetImage = findViewById(R.id.noInternetImage)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        requestNotificationPermission()
        // A notification extra "url" starting with "http" opens in a browser and finishes this
        // activity; onCreate stops there.
        val bundle = intent.extras
        if (bundle != null) {
            // A missing key gives null, whose string "null" fails the check, so startup goes on.
            var url = bundle["url"]
            if(url.toString().startsWith("http")){
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
                startActivity(intent)
                finish()
                return
            }
        }
        // The token request completes on its own, apart from the page load started next.
        fetchFcmToken()
        updateConnectivityState()

    }

    override fun onDestroy() {
        webView.onDestroy()
        super.onDestroy()
    }

    @SuppressLint("NewApi")
    override fun onPause() {
        // The web view is paused before super and resumed after it, in mirror order.
        webView.onPause()
        super.onPause()
    }

    @SuppressLint("NewApi")
    override fun onResume() {
        super.onResume()
        webView.onResume()
    }
    override fun onStart() {
        super.onStart()
        // A new listener is made each time the activity starts and stored so it can be removed.
        val listener = ViewTreeObserver.OnScrollChangedListener { onScrollUpdateRefreshEnabled() }
        scrollListener = listener
        swipeRefreshLayout.viewTreeObserver.addOnScrollChangedListener(listener)
    }

    override fun onStop() {
        swipeRefreshLayout.viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        super.onStop()
    }

}

// Stand-in for the AdvancedWebView library, which the registry does not serve: a WebView that hands
// page events to a Listener and a page's file input to a picker opened through the activity.
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.*

class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(
            url: String?, suggestedFilename: String?, mimeType: String?,
            contentLength: Long, contentDisposition: String?, userAgent: String?
        )
        fun onExternalPageRequest(url: String?)
    }

    private var activity: Activity? = null
    private var listener: Listener? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    init {
        // Page errors and downloads never reach the Listener here, unlike in the library, which
        // reports them through onPageError and onDownloadRequested.
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                listener?.onPageStarted(url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                listener?.onPageFinished(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null || url.startsWith("http://") || url.startsWith("https://")) return false
                listener?.onExternalPageRequest(url)
                return true
            }
        }
    }

    fun setListener(activity: Activity, listener: Listener) {
        this.activity = activity
        this.listener = listener
    }

    fun setMixedContentAllowed(allowed: Boolean) {
        settings.mixedContentMode =
            if (allowed) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        // Only progress and the file chooser are passed on here; the library also forwards every
        // other callback of the given client.
        super.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                client?.onProgressChanged(view, newProgress)
            }

            override fun onShowFileChooser(
                view: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams
            ): Boolean {
                fileCallback = callback
                activity?.startActivityForResult(params.createIntent(), FILE_PICKER_REQUEST)
                return true
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_PICKER_REQUEST) return
        fileCallback?.onReceiveValue(intent?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) })
        fileCallback = null
    }

    fun onDestroy() = destroy()
}

private const val FILE_PICKER_REQUEST = 51426

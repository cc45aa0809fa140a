package com.garrator

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

/**
 * Shows WebView load progress, 0 to 100, on bar.
 */
class ProgressWebChromeClient(private val bar: ProgressBar): WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        bar.progress = newProgress
        // Hidden at 100. Nothing here makes it visible again.
        if (newProgress == 100) {
            bar.visibility = View.GONE
        }
        super.onProgressChanged(view, newProgress)
    }
}

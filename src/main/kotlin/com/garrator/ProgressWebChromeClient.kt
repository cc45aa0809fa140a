/*
 * Copies page load progress (0 to 100) onto the given bar, hiding it once a load completes and
 * showing it during loads.
 */
package com.garrator

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

class ProgressWebChromeClient(private val bar: ProgressBar): WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        bar.progress = newProgress
        // Hidden at 100, shown again by the next load under 100.
        if (newProgress == 100) {
            bar.visibility = View.GONE
        } else {
            bar.visibility = View.VISIBLE
        }
        super.onProgressChanged(view, newProgress)
    }
}

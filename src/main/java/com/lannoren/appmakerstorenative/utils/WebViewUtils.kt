package com.lannoren.appmakerstorenative.utils

import android.app.Activity
import android.webkit.WebView
import android.webkit.WebViewClient

object WebViewUtils {
    /** Opens the links a page follows in the browser, not in the page's view. */
    class OpenLinkExternalWebViewClient(private val activity: Activity?) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning true stops the WebView loading the URL itself, so the page stays where it
            // was.
            IntentUtils.openLink(activity, url)
            return true
        }
    }
}

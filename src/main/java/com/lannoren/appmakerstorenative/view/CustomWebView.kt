package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.FrameLayout

/** A web view for a piece of HTML text. */
class CustomWebView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val webView = WebView(context)

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun loadData(html: String?) {
        webView.loadDataWithBaseURL(null, html ?: "", "text/html", "utf-8", null)
    }
}

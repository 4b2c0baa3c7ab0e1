package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** Shows an HTML fragment. */
class CustomWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    fun loadData(html: String) = loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
}

/*
 * A WebView that loads HTML strings as UTF-8 text/html, with or without a base URL; a null string
 * loads as empty text, and webView returns this view.
 */
package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** Shows a piece of HTML from the server. */
class CustomWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    val webView: WebView
        get() = this

    fun loadData(html: String?) = loadDataWithBaseURL(null, html ?: "", "text/html", "utf-8", null)

    fun loadDataWithBaseUrl(baseUrl: String?, data: String?) = loadDataWithBaseURL(baseUrl, data ?: "", "text/html", "utf-8", null)
}

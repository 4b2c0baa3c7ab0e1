package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** Shows a gadget's HTML text. */
class CustomWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    fun loadData(html: String?) {
        loadDataWithBaseURL(null, html ?: "", "text/html", "UTF-8", null)
    }
}

package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.TextView

/** A text view that shows HTML text, its links clickable. */
class ThemedSpannedTextView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    fun loadSpannedText(text: String?) {
        setText(Html.fromHtml(text ?: ""))
        movementMethod = LinkMovementMethod.getInstance()
    }
}

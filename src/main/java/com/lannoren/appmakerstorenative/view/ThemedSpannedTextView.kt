package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import com.lannoren.appmakerstorenative.utils.AppContentSettings

/** A text in the app's main colour; HTML text shows with its links clickable. */
class ThemedSpannedTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        // Skipped in the layout editor's preview, where the app's content settings are not read.
        if (!isInEditMode) setTextColor(AppContentSettings.getInstance().mainBackgroundColor)
    }

    fun loadSpannedText(text: String?) {
        setText(Html.fromHtml(text ?: ""))
        // Without LinkMovementMethod, links render but do not respond to taps. A null text shows
        // empty.
        movementMethod = LinkMovementMethod.getInstance()
    }
}

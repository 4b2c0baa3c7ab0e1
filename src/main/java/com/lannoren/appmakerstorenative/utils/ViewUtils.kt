package com.lannoren.appmakerstorenative.utils

import android.graphics.Color
import android.support.v7.widget.SearchView
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R

/** Text that stays readable on the main colour: dark on a light one, light on a dark one, with a shadow. */
fun setInverseTextColorWithShadow(textView: TextView, isLight: Boolean) {
    textView.setTextColor(if (isLight) Color.BLACK else Color.WHITE)
    // The shadow takes the opposite colour to the text: 2 px blur, offset 1 px right and down.
    // This keeps the edges visible on any background.
    textView.setShadowLayer(2f, 1f, 1f, if (isLight) Color.WHITE else Color.BLACK)
}

/** Tints the search view's icons dark on a light bar, light on a dark one. */
fun SearchView.setThemedIcon(isLight: Boolean) {
    val color = if (isLight) Color.DKGRAY else Color.WHITE
    // An id missing from this layout gives null and is skipped, so no icon is tinted for it.
    listOf(R.id.search_button, R.id.search_mag_icon, R.id.search_close_btn).forEach { findViewById<ImageView>(it)?.setColorFilter(color) }
}

/** Shows the text, or hides the view when there is none. */
fun TextView.setTextOrHide(text: String?) {
    this.text = text
    // An empty string counts as no text, so "" hides the view too.
    visibility = if (text.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
}

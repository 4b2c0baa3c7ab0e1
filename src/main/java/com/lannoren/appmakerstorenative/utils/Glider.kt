package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

/** Loads pictures into image views. */
object Glider {
    @JvmStatic
    fun show(context: Context?, url: String?, target: ImageView) {
        if (context != null && !url.isNullOrEmpty()) Glide.with(context).load(url).into(target)
    }
}

package com.lannoren.appmakerstorenative.utils

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide

/** Loads pictures into views. */
object Glider {
    @JvmStatic
    fun show(activity: Activity, url: String?, view: ImageView) {
        Glide.with(activity).load(url).into(view)
    }
}

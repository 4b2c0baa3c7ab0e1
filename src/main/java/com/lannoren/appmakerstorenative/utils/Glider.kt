/*
 * Each public method goes through load, which returns null instead of a request when there is no
 * context or its activity is finishing or destroyed. The safe calls then skip into(), so no load
 * starts.
 */
package com.lannoren.appmakerstorenative.utils

import android.app.Activity
import android.content.Context
import android.support.annotation.DrawableRes
import android.widget.ImageView
import com.bumptech.glide.DrawableTypeRequest
import com.bumptech.glide.Glide
import java.io.File

/** Loads pictures into views with Glide; nothing happens without a context or once its activity is gone. */
object Glider {
    @JvmStatic
    fun show(context: Context?, url: String?, target: ImageView) {
        load(context) { it.load(url) }?.into(target)
    }

    @JvmStatic
    fun show(context: Context?, file: File, target: ImageView) {
        load(context) { it.load(file) }?.into(target)
    }

    @JvmStatic
    fun showWithPlaceholder(context: Context?, url: String?, target: ImageView, @DrawableRes placeholder: Int) {
        load(context) { it.load(url) }?.placeholder(placeholder)?.into(target)
    }

    private fun <T> load(context: Context?, load: (com.bumptech.glide.RequestManager) -> DrawableTypeRequest<T>): DrawableTypeRequest<T>? {
        // The check runs before Glide.with, so no request manager is asked for a gone activity.
        if (context == null || context is Activity && (context.isFinishing || context.isDestroyed)) return null
        return load(Glide.with(context))
    }
}

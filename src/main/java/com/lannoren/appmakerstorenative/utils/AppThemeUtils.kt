package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View

object AppThemeUtils {
    /** A rounded background in the app's main colour. */
    @JvmStatic
    fun setMainRoundedDrawable(context: Context, view: View) {
        val drawable = GradientDrawable()
        drawable.cornerRadius = 8 * context.resources.displayMetrics.density
        drawable.setColor(AppContentSettings.getInstance().mainBackgroundColor)
        view.background = drawable
    }

    /** A rounded button background in the app's secondary background colour. */
    @JvmStatic
    fun getRoundedButtonDrawable(context: Context): Drawable = GradientDrawable().apply {
        cornerRadius = 8 * context.resources.displayMetrics.density
        setColor(AppContentSettings.getInstance().secondaryBackgroundColor)
    }
}

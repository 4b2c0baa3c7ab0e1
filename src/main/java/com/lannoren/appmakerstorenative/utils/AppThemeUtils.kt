package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.graphics.Color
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

    /** Text colour on the main (or, outside the main screen, the secondary) background. */
    @JvmStatic
    fun getInverseTextColor(isMainApp: Boolean): Int =
            if (isMainApp && !AppContentSettings.getInstance().isMainLight) Color.WHITE else Color.BLACK
}

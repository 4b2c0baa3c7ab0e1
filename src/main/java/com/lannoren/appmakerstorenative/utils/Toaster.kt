/*
 * Shows toasts for callers that may hold a null context, view or text. Every overload resolves its
 * message, looking string resources up through the context, and passes it with a duration to show,
 * which does nothing unless both context and text are non-null. Errors and showLong use the long
 * duration; showShort uses the short one.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.support.annotation.StringRes
import android.view.View
import android.widget.Toast

object Toaster {
    @JvmStatic
    fun showError(context: Context?, @StringRes message: Int) = show(context, context?.getString(message), Toast.LENGTH_LONG)

    @JvmStatic
    fun showError(context: Context?, message: String?) = show(context, message, Toast.LENGTH_LONG)

    @JvmStatic
    fun showLong(context: Context?, @StringRes message: Int) = show(context, context?.getString(message), Toast.LENGTH_LONG)

    @JvmStatic
    fun showShort(context: Context?, @StringRes message: Int) = show(context, context?.getString(message), Toast.LENGTH_SHORT)

    @JvmStatic
    fun showShort(view: View?, @StringRes message: Int) = showShort(view?.context, message)

    @JvmStatic
    fun showShort(context: Context?, message: String?) = show(context, message, Toast.LENGTH_SHORT)

    private fun show(context: Context?, message: String?, duration: Int) {
        if (context != null && message != null) Toast.makeText(context, message, duration).show()
    }
}

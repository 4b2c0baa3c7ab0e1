/*
 * Shows, hides or titles an activity's support action bar. A null activity, one that is not an
 * AppCompatActivity, or one without a bar is left as it is.
 */
package com.lannoren.appmakerstorenative.view

import android.app.Activity
import android.support.v7.app.AppCompatActivity

object ActionBarUtils {
    @JvmStatic
    fun show(activity: Activity?, show: Boolean) {
        val bar = (activity as? AppCompatActivity)?.supportActionBar ?: return
        if (show) bar.show() else bar.hide()
    }

    @JvmStatic
    fun setTitle(activity: Activity?, title: String?) {
        (activity as? AppCompatActivity)?.supportActionBar?.title = title
    }
}

/*
 * Reads the device's Settings.Secure ANDROID_ID, or returns null without a context.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.provider.Settings

object AndroidIdDeviceParameter {
    @JvmStatic
    fun generateAndroidId(context: Context?): String? =
            context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
}

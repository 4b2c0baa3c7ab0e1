package com.lannoren.appmakerstorenative.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

object PermissionUtils {
    @JvmStatic
    fun hasPermission(activity: Activity?, permission: String): Boolean =
            activity != null && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}

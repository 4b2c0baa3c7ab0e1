/*
 * Checks one runtime permission for an activity, and whether a request's results granted every
 * expected permission.
 */
package com.lannoren.appmakerstorenative.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

object PermissionUtils {
    /**
     * A null activity counts as not granted.
     */
    @JvmStatic
    fun hasPermission(activity: Activity?, permission: String): Boolean =
            activity != null && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** Whether the request answered all [expectedCount] permissions, each granted. */
    @JvmStatic
    fun allPermissionsGranted(grantResults: IntArray, expectedCount: Int): Boolean =
            grantResults.size == expectedCount && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}

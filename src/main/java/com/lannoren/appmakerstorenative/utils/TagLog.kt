/*
 * Logs at debug level, tagged with the caller's simple class name.
 */
package com.lannoren.appmakerstorenative.utils

import android.util.Log

object TagLog {
    @JvmStatic
    fun d(caller: Any, message: String) {
        Log.d(caller.javaClass.simpleName, message)
    }
}

/*
 * Reports whether the device's active network is connected.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.net.ConnectivityManager

object CheckInternetConnection {
    @JvmStatic
    fun isConnected(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // No context, no connectivity service or no active network all give false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}

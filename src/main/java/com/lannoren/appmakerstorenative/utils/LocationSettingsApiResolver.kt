package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.support.v4.app.FragmentActivity

/** Asks the user to turn location on when every location provider is off, for the geofences. */
class LocationSettingsApiResolver(private val activity: FragmentActivity?) {
    fun connectAndResolve(onEnabled: (() -> Unit)?) {
        val manager = activity?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // One enabled provider is enough, and onEnabled runs only in that case.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            onEnabled?.invoke()
        } else {
            // Opens the settings screen. onEnabled is not called when the user comes back.
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }
}

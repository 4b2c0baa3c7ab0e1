package com.lannoren.appmakerstorenative.managers

import android.app.Activity
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import java.io.IOException

/** Finds the device's last known place (GPS, else network) and, if asked, its address. */
class LocationChecker(private val activity: Activity) {
    interface LocationCheckerCallback {
        fun onLocationChanged(location: Location)
        fun onAddressReceived(address: Address?)
        fun onError()
    }

    private var callback: LocationCheckerCallback? = null
    private var location: Location? = null

    fun setCallback(callback: LocationCheckerCallback) {
        this.callback = callback
    }

    fun getCurrentLocation(): Location? = location

    /** Looks the place up once; later moves are not followed, whatever [keepUpdating] asks. */
    fun connect(keepUpdating: Boolean, findAddress: Boolean) {
        // Like the location client, it answers later on the main thread, once the caller has set its callback.
        Handler(Looper.getMainLooper()).post { lookUp(findAddress) }
    }

    private fun lookUp(findAddress: Boolean) {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val found = try {
            // GPS is tried first, then network, and the first stored fix wins. No fresh fix is
            // requested.
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).mapNotNull { manager.getLastKnownLocation(it) }.firstOrNull()
        } catch (e: SecurityException) {
            null
        }
        // Stored even when null, so getCurrentLocation never returns an older place.
        location = found
        if (found == null) {
            callback?.onError()
            return
        }
        callback?.onLocationChanged(found)
        if (findAddress) {
            val address = try {
                // A failed lookup or no match reports a null address, not an error.
                Geocoder(activity).getFromLocation(found.latitude, found.longitude, 1)?.firstOrNull()
            } catch (e: IOException) {
                null
            }
            callback?.onAddressReceived(address)
        }
    }

    fun disconnect() {
        // Lookups still queued after this find no callback, and their results are dropped.
        callback = null
    }

    companion object {
        @JvmStatic
        fun getAddressAsString(address: Address?): String? =
                address?.let { (0..it.maxAddressLineIndex).joinToString(", ") { i -> it.getAddressLine(i) } }
    }
}

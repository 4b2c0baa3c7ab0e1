package com.lannoren.appmakerstorenative.managers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.content.ContextCompat

/**
 * The device's position through LocationManager: the last known fix, else the next one. Without
 * the location permission or an enabled provider the callback gets onError.
 */
class LocationChecker(private val activity: Activity) {
    interface LocationCheckerCallback {
        fun onLocationChanged(location: Location)
        fun onAddressReceived(address: Address?)
        fun onError()
    }

    private var callback: LocationCheckerCallback? = null
    private val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var withAddress = false
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = deliver(location)
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    fun setCallback(callback: LocationCheckerCallback) {
        this.callback = callback
    }

    /** Looks for the position; with [withAddress] also for its address (the second flag is not used). */
    @SuppressLint("MissingPermission")
    fun connect(withAddress: Boolean, showSettings: Boolean) {
        this.withAddress = withAddress
        val granted = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val provider = manager.getProviders(true).firstOrNull()
        if (!granted || provider == null) {
            callback?.onError()
            return
        }
        val last = manager.getLastKnownLocation(provider)
        if (last != null) deliver(last) else manager.requestSingleUpdate(provider, listener, null)
    }

    fun disconnect() {
        manager.removeUpdates(listener)
        callback = null
    }

    private fun deliver(location: Location) {
        callback?.onLocationChanged(location)
        if (withAddress) {
            val address = try {
                Geocoder(activity).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
            callback?.onAddressReceived(address)
        }
    }
}

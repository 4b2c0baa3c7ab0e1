package com.lannoren.appmakerstorenative.gadgets.stamp

import android.os.Bundle
import android.support.v4.app.Fragment

/** Headless and retained: keeps the stamp geofences for as long as the home screen lives. */
class StampGeofencesRetainFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across configuration changes, so the geofences it holds outlive the activity being
        // recreated.
        retainInstance = true
    }
}

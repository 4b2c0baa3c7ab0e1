package com.lannoren.appmakerstorenative.gadgets.stamp

import android.location.Location
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.gadget_item.StampLocation

/** Where a geo stamp can be collected. */
object StampUtils {

    /** Whether the location lies within the card's radius of one of its places (or of its own point). */
    @JvmStatic
    fun isStampInRadius(item: RealmStampItem?, location: Location?): Boolean {
        // A missing card or a missing fix never counts as in radius.
        if (item == null || location == null) return false
        // The test is inclusive, so a distance equal to the radius counts. Distances are in
        // metres, as distanceBetween gives them.
        return places(item).any { distance(location, it) <= item.radius }
    }

    /** The card's place with an address nearest to the location (the first one without a location). */
    @JvmStatic
    fun getNearestLocationWithAddress(location: Location?, item: RealmStampItem?): StampLocation? {
        val withAddress = item?.let { places(it) }.orEmpty().filter { !it.address.isNullOrEmpty() }
        // With no location, the first place with an address is taken in list order. With no item
        // or no addressed place, the result is null.
        return if (location == null) withAddress.firstOrNull() else withAddress.minByOrNull { distance(location, it) }
    }

    private fun places(item: RealmStampItem): List<StampLocation> {
        val places = item.locations.orEmpty().toMutableList()
        val latitude = item.latitude
        val longitude = item.longitude
        // The card's own point counts as a place only when both coordinates are set.
        if (latitude != null && longitude != null) places.add(StampLocation().also { it.latitude = latitude; it.longitude = longitude })
        return places
    }

    private fun distance(location: Location, place: StampLocation): Float {
        val result = FloatArray(1)
        // result[0] receives the distance in metres.
        Location.distanceBetween(location.latitude, location.longitude, place.latitude, place.longitude, result)
        return result[0]
    }
}

package com.lannoren.appmakerstorenative.data.network.request

import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import io.realm.Realm

/** Books the time [startAt] (unix seconds); the booking is kept in the realm, so its day gets marked. */
class BookingCreateRequest(private val gadgetId: Long, private val startAt: Long) : BaseRetrofitRequest<Void>() {
    override fun loadDataFromNetwork(): Void? {
        // Body: {"startAt": seconds}.
        service?.createBooking(gadgetId, JsonObject().also { it.addProperty("startAt", startAt) })
        // Stored after createBooking returns; an HTTP failure throws first, so no booking is kept
        // for it.
        val item = RealmBookingItem().also { it.gadgetId = gadgetId; it.startAt = startAt }
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.copyToRealm(item) } }
        return null
    }
}

package com.lannoren.appmakerstorenative.data.network.request

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** Saves a new delivery address for the signed-in user; the answer carries its id. */
class CreateDeliveryLocationRequest(private val location: DeliveryLocation) : BaseRetrofitRequest<DeliveryLocation>() {
    override fun loadDataFromNetwork(): DeliveryLocation? = service?.createDeliveryLocation(toJson(location))

    /**
     * Shared with UpdateDeliveryLocationRequest so create and update send the same shape; a
     * default Gson leaves null fields out.
     */
    companion object {
        /** The location's fields as the server takes them (Gson names: title, address, ..., customFields). */
        fun toJson(location: DeliveryLocation): JsonObject = Gson().toJsonTree(location).asJsonObject
    }
}

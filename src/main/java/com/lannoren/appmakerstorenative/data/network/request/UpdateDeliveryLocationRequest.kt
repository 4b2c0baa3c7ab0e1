/*
 * Overwrites the delivery address with the given id, serialising the location the same way as a
 * new one through CreateDeliveryLocationRequest.toJson.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

class UpdateDeliveryLocationRequest(private val location: DeliveryLocation, private val id: Long) : BaseRetrofitRequest<DeliveryLocation>() {
    override fun loadDataFromNetwork(): DeliveryLocation? =
            service?.updateDeliveryLocation(id, CreateDeliveryLocationRequest.toJson(location))
}

/*
 * Fetches the delivery address list from the server unchanged and stores nothing; it returns null
 * when no service is set.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** The signed-in user's delivery addresses. */
class DeliveryLocationsRequest : BaseRetrofitRequest<DeliveryLocation.DeliveryLocationList>() {
    override fun loadDataFromNetwork(): DeliveryLocation.DeliveryLocationList? = service?.getDeliveryLocations()
}

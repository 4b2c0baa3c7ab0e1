package com.lannoren.appmakerstorenative.data.network.request

import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** Puts a past order's products in the cart again; answers the cart. */
class TakeAwayReorderRequest(private val gadgetId: Long, private val orderId: Long) : BaseRetrofitRequest<TakeAwayOrder>() {
    /**
     * Sends an empty JSON object as the body; the returned cart is not stored.
     */
    override fun loadDataFromNetwork(): TakeAwayOrder? = service?.takeAwayReorder(gadgetId, orderId, JsonObject())
}

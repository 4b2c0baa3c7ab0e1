package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken
import java.util.concurrent.ConcurrentHashMap

/** Turns the cart into an order to be paid with [paymentType], with the choices made on the process-order screen. */
class TakeAwayProcessCartRequest(private val gadgetId: Long, private val paymentType: String) : BaseRetrofitRequest<Void>() {
    override fun loadDataFromNetwork(): Void? {
        // The two fixed keys come last, so they override the same keys from orderFields; with no
        // session an empty token is sent.
        service?.takeAwayProcessOrder(gadgetId, orderFields[gadgetId].orEmpty() + mapOf("api_session_token" to (SessionToken.getSessionToken() ?: ""), "payment_type" to paymentType))
        return null
    }

    /**
     * Filled by the process-order screen before this runs; concurrent because the worker thread
     * reads it.
     */
    companion object {
        /** Per gadget: delivery_type, delivery_location_id, discount_id, drop_downs[id], custom_fields[id], text_block. */
        @JvmField
        val orderFields: MutableMap<Long, Map<String, String>> = ConcurrentHashMap()
    }
}

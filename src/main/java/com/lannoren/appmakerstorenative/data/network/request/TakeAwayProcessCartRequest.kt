package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

/** Turns the cart into an order to be paid with [paymentType]. */
class TakeAwayProcessCartRequest(private val gadgetId: Long, private val paymentType: String) : BaseRetrofitRequest<Void>() {
    override fun loadDataFromNetwork(): Void? {
        service?.takeAwayProcessOrder(gadgetId, mapOf("api_session_token" to (SessionToken.getSessionToken() ?: ""), "payment_type" to paymentType))
        return null
    }
}

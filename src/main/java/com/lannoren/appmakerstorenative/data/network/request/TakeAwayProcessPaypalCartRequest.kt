/*
 * Sends a PayPal payment id for a gadget's order together with the stored session token, so the
 * server can confirm that payment; the answer is an ErrorResponse-typed body.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

class TakeAwayProcessPaypalCartRequest(private val gadgetId: Long, private val paymentId: String) : BaseRetrofitRequest<ErrorResponse>() {
    override fun loadDataFromNetwork(): ErrorResponse? = service?.takeAwayConfirmPaypalOrder(gadgetId, paymentId, SessionToken.getSessionToken())
}

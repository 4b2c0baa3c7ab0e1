/*
 * Pays for a gadget's cart with a Stripe token, passing the stored session token so the server can
 * find the cart; the answer is an ErrorResponse-typed body.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

class TakeAwayStripePurchaseRequest(private val gadgetId: Long, private val stripeToken: String) : BaseRetrofitRequest<ErrorResponse>() {
    override fun loadDataFromNetwork(): ErrorResponse? = service?.takeAwayStripePurchase(gadgetId, stripeToken, SessionToken.getSessionToken())
}

/*
 * Changes one product's quantity in the server cart by one unit. Adding sends an empty cart
 * entity, and removing sends the stored session token.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

/** Adds or takes one unit of a product already in the server's cart. */
class TakeAwayAddRemoveCartFastRequest(private val gadgetId: Long, private val productId: Long, private val add: Boolean) : BaseRetrofitRequest<TakeAwayAddToCartResponse>() {
    /**
     * When add is true this calls the add endpoint, otherwise the remove endpoint; either way it
     * returns null without a service.
     */
    override fun loadDataFromNetwork(): TakeAwayAddToCartResponse? = if (add) {
        service?.takeAwayAddToCartFast(gadgetId, productId, TakeAwayAddToCartEntity())
    } else {
        service?.takeAwayRemoveFromCartFast(gadgetId, productId, SessionToken.getSessionToken())
    }
}

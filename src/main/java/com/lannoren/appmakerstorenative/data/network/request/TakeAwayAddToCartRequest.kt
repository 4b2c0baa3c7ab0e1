package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

/** Adds a line to the server's cart; keeps the cart's session the server hands out. */
class TakeAwayAddToCartRequest(private val gadgetId: Long, private val entity: TakeAwayAddToCartEntity) : BaseRetrofitRequest<TakeAwayAddToCartResponse>() {
    override fun loadDataFromNetwork(): TakeAwayAddToCartResponse? = service?.takeAwayAddToCart(gadgetId, entity)?.also {
        // A new cart session from the server replaces the stored one; an answer without a token
        // keeps the old one.
        it.apiSessionToken?.let { token -> SessionToken.setSessionToken(token) }
    }
}

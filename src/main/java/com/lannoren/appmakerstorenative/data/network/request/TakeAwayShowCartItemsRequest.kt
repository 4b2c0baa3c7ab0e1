/*
 * Loads the server's current cart for a gadget as a TakeAwayOrder, found by the stored session
 * token; nothing is cached locally.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

class TakeAwayShowCartItemsRequest(private val gadgetId: Long) : BaseRetrofitRequest<TakeAwayOrder>() {
    override fun loadDataFromNetwork(): TakeAwayOrder? = service?.takeAwayShowCartItems(gadgetId, SessionToken.getSessionToken())
}

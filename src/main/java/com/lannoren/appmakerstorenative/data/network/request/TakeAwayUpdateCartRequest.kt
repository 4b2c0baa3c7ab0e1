package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** Sets the quantities of products in the server's cart (0 takes a product out). */
class TakeAwayUpdateCartRequest(private val gadgetId: Long, private val items: List<TakeAwayUpdateCartEntity.Item>) : BaseRetrofitRequest<Void>() {
    /**
     * All given items go in one call; the answer body is not read.
     */
    override fun loadDataFromNetwork(): Void? = service?.takeAwayUpdateCartItems(gadgetId, TakeAwayUpdateCartEntity(items))
}

package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** The product after (or before) [itemId] in its category; 404 at the category's end. */
class TakeAwayNextItemRequest(private val gadgetId: Long, private val itemId: Long, private val isNext: Boolean) : BaseRetrofitRequest<RealmTakeAwayItem>() {
    /**
     * "next" or "prev" as for categories; the category's end arrives as a failure.
     */
    override fun loadDataFromNetwork(): RealmTakeAwayItem? = service?.getTakeAwayNextItem(gadgetId, itemId, if (isNext) "next" else "prev")
}

package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** The category after (or before) [categoryId] among its siblings; 404 at the level's end. */
class TakeAwayNextCategoryRequest(private val gadgetId: Long, private val categoryId: Long, private val isNext: Boolean) : BaseRetrofitRequest<RealmTakeAwayItem>() {
    /**
     * The direction is sent as "next" or "prev"; a 404 reaches the listener as a failure, not as
     * null.
     */
    override fun loadDataFromNetwork(): RealmTakeAwayItem? = service?.getTakeAwayNextCategoryItems(gadgetId, categoryId, if (isNext) "next" else "prev", null)
}

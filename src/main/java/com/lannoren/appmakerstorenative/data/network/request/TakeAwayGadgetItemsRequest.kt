/*
 * Fetches a page of a take-away category's subcategories or products, passing page, page size and
 * kind straight through.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper

/** A page of a category's entries: [load] "categories" or "items" (products). */
class TakeAwayGadgetItemsRequest(private val gadgetId: Long, private val categoryId: Long, private val perPage: Int?,
                                 private val page: Int?, private val load: String?) : BaseRetrofitRequest<TakeAwayGadgetItemWrapper>() {
    /**
     * A categoryId of 0 or less is sent as null, so no category is passed; the two fixed nulls
     * leave two other api parameters unset.
     */
    override fun loadDataFromNetwork(): TakeAwayGadgetItemWrapper? =
            service?.getTakeAwayGadgetItems(gadgetId, categoryId.takeIf { it > 0 }, page, perPage, null, null, load)
}

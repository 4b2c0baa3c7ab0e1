/*
 * Loads a single take-away entry by gadget and item id from the server; nothing is saved, and with
 * no service it returns null.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

class TakeAwayItemRequest(private val gadgetId: Long, private val itemId: Long) : BaseRetrofitRequest<RealmTakeAwayItem>() {
    override fun loadDataFromNetwork(): RealmTakeAwayItem? = service?.getTakeAwayGadgetItem(gadgetId, itemId)
}

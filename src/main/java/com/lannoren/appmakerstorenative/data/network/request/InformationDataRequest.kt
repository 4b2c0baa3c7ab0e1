/*
 * Loads one information item of a gadget straight from the server without storing it; with no
 * service set, it returns null.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** One information item (category or article) of a gadget. */
class InformationDataRequest(private val gadgetId: Long, private val itemId: Long) : BaseRetrofitRequest<RealmInformationItem>() {
    override fun loadDataFromNetwork(): RealmInformationItem? = service?.getInformationGadgetItem(gadgetId, itemId)
}

/*
 * Sends the merchant code to add a stamp to a card or to clear it. The returned card is stored
 * through StampItemsRequest.store, so the local copy matches the server.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.gadgets.stamp.StampResponse
import io.realm.Realm

/** Adds a stamp to the card, or clears the card, with the merchant's code; the stored card takes the answer. */
class CreateAndClearStampByTokenRequest(private val sessionId: String?, private val gadgetId: Long, private val stampId: Long,
                                        private val code: String, private val isClear: Boolean) : BaseRetrofitRequest<StampResponse.StampCreate>() {
    override fun loadDataFromNetwork(): StampResponse.StampCreate? {
        val body = JsonObject()
        body.addProperty("code", code)
        // Without a service, nothing is sent and null comes back.
        val api = service ?: return null
        val answer = if (isClear) api.clearStamp(gadgetId, stampId, sessionId, body) else api.createStamp(gadgetId, stampId, sessionId, body)
        val item = answer.item
        // An answer without a card leaves the stored cards untouched; store tags the card with
        // this gadget before saving it.
        if (item != null) Realm.getDefaultInstance().use { realm -> realm.executeTransaction { StampItemsRequest.store(it, gadgetId, item) } }
        return answer
    }
}

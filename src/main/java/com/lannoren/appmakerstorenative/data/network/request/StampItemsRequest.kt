package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.realm.ServerCorrelation
import com.lannoren.appmakerstorenative.gadgets.stamp.StampResponse
import io.realm.Realm

/** The gadget's stamp cards for this session; they replace the stored ones, so the card screen updates. */
class StampItemsRequest(private val sessionId: String?, private val gadgetId: Long) : BaseRetrofitRequest<StampResponse>() {
    override fun loadDataFromNetwork(): StampResponse? {
        val response = service?.getStampItems(gadgetId, sessionId) ?: return null
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // This gadget's cards are deleted first, so cards the server no longer sends
                // disappear; other gadgets' cards stay.
                it.where(RealmStampItem::class.java).equalTo("gadgetId", gadgetId).findAll().deleteAllFromRealm()
                response.items?.forEach { item -> store(it, gadgetId, item) }
                // Saved in the same transaction as the cards.
                ServerCorrelation.save(it, response.serverTime)
            }
        }
        return response
    }

    companion object {
        /** Stores a card of the gadget; call inside a transaction. */
        fun store(realm: Realm, gadgetId: Long, item: RealmStampItem) {
            // Set so the per-gadget delete in loadDataFromNetwork finds this card next time.
            item.gadgetId = gadgetId
            realm.copyToRealmOrUpdate(item)
        }
    }
}

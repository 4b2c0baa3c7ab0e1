package com.lannoren.appmakerstorenative.gadgets.stamp

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.network.request.StampItemsRequest
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import io.realm.Realm

/** Once a geo stamp's wait is over: reloads the stored stamp cards, so the server's new stamps show. */
class StampGeoService : IntentService("StampGeoService") {

    override fun onHandleIntent(intent: Intent?) {
        // Ids are read and the Realm closed before any network call. Distinct ensures each gadget
        // loads once, even when it has several cards.
        val gadgetIds = Realm.getDefaultInstance().use { realm -> realm.where(RealmStampItem::class.java).findAll().map { it.gadgetId }.distinct() }
        for (gadgetId in gadgetIds) {
            val request = StampItemsRequest(AndroidIdDeviceParameter.generateAndroidId(this), gadgetId)
            request.service = AMSApplication[this].apiComponent.api
            // A failure for one gadget does not stop the others from reloading.
            try {
                request.loadDataFromNetwork()
            } catch (e: RuntimeException) {
                // No network: the card reloads when its screen opens again.
            }
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            context?.startService(Intent(context, StampGeoService::class.java))
        }
    }
}

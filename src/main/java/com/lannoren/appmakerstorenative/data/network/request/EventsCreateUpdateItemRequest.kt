/*
 * Creates or updates an event through the api, uploads its picture as a multipart JPEG when a path
 * is given, and saves the server's final copy into the default realm.
 */
package com.lannoren.appmakerstorenative.data.network.request

import android.app.Activity
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import io.realm.Realm
import retrofit.mime.MultipartTypedOutput
import retrofit.mime.TypedFile
import java.io.File

/**
 * Creates the event (itemId 0) or updates it, then uploads its picture when one is given; the
 * server's event is kept in the realm.
 */
class EventsCreateUpdateItemRequest(activity: Activity?, private val gadgetId: Long, private val body: JsonObject,
                                    private val picturePath: String?, private val itemId: Long) : BaseRetrofitRequest<RealmEventsItem>() {
    override fun loadDataFromNetwork(): RealmEventsItem? {
        val api = service ?: return null
        // A positive itemId means update; 0 or less creates a new event, and the picture upload
        // then uses that event's id.
        var item = if (itemId > 0) api.updateEventsItem(gadgetId, itemId, body) else api.createEventsItem(gadgetId, body)
        if (picturePath != null) {
            val picture = MultipartTypedOutput()
            picture.addPart("widget_guestlist_data[picture]", TypedFile("image/jpeg", File(picturePath)))
            // The upload's answer replaces the item, so the realm keeps the version that carries
            // the picture.
            item = api.updateEventsItemImage(gadgetId, item.id, picture)
        }
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.copyToRealmOrUpdate(item) } }
        return item
    }
}

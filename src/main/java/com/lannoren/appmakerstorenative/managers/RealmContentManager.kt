package com.lannoren.appmakerstorenative.managers

import com.lannoren.appmakerstorenative.data.realm.GadgetUpdate
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import io.realm.Realm
import io.realm.RealmObject

/** Writes what the server sends into the app's realm. */
object RealmContentManager {

    fun updateAppStatus(realm: Realm, status: RealmAppStatus) {
        // Ids are taken from the server's list. Stored gadgets outside it are deleted below.
        val ids = status.gadgets.map { it.id }
        realm.executeTransaction { r ->
            r.copyToRealmOrUpdate(status)
            // Gadgets the server no longer lists are gone from the app too.
            r.where(RealmGadget::class.java).findAll().filter { it.id !in ids }.forEach { it.deleteFromRealm() }
        }
    }

    /** The gadgets that are new or changed since they were stored. */
    fun getWidgetUpdates(realm: Realm, status: RealmAppStatus): List<GadgetUpdate> = status.gadgets.filter {
        // A gadget not stored yet compares null with the server's value, so it counts as new
        // unless that value is also null.
        realm.where(RealmGadget::class.java).equalTo("id", it.id).findFirst()?.updatedAt != it.updatedAt
    }

    /** Stores the gadget; the items it had stored give way to the ones the server sent now. */
    fun addGadgetToRealm(realm: Realm, gadget: RealmGadget) {
        realm.executeTransaction {
            it.where(RealmGadget::class.java).equalTo("id", gadget.id).findFirst()?.run {
                // Old child items are deleted first. copyToRealmOrUpdate would replace the lists
                // but keep the old items stored.
                listOfNotNull<List<RealmObject>>(blogItems, goodsItems, youTubeItems, rssItems, facebookItems, bookingItems, eventsItems,
                        formEditorItems, informationItems).flatten().forEach { item -> item.deleteFromRealm() }
            }
            it.copyToRealmOrUpdate(gadget)
        }
    }
}

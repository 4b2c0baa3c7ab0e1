package com.lannoren.appmakerstorenative.managers

import com.lannoren.appmakerstorenative.data.realm.GadgetUpdate
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import io.realm.Realm

/** Writes what the server sends into the app's realm. */
object RealmContentManager {

    fun updateAppStatus(realm: Realm, status: RealmAppStatus) {
        val ids = status.gadgets.map { it.id }
        realm.executeTransaction { r ->
            r.copyToRealmOrUpdate(status)
            // Gadgets the server no longer lists are gone from the app too.
            r.where(RealmGadget::class.java).findAll().filter { it.id !in ids }.forEach { it.deleteFromRealm() }
        }
    }

    /** The gadgets that are new or changed since they were stored. */
    fun getWidgetUpdates(realm: Realm, status: RealmAppStatus): List<GadgetUpdate> = status.gadgets.filter {
        realm.where(RealmGadget::class.java).equalTo("id", it.id).findFirst()?.updatedAt != it.updatedAt
    }

    fun addGadgetToRealm(realm: Realm, gadget: RealmGadget) {
        realm.executeTransaction { it.copyToRealmOrUpdate(gadget) }
    }
}

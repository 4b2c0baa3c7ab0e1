package com.lannoren.appmakerstorenative.data.realm

import io.realm.Realm
import io.realm.RealmObject

/** The local cart's lines: how many units of a product ([itemId]) of a shop gadget are in the cart. */
open class RealmCart : RealmObject() {
    var gadgetId: Long = 0
    var itemId: Long = 0
    var quantity: Int = 0

    /**
     * clear deletes every line of every gadget in one transaction.
     */
    companion object {
        @JvmStatic
        fun clear() = Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.where(RealmCart::class.java).findAll().deleteAllFromRealm() }
        }
    }
}

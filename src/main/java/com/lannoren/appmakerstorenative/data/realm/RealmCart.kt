package com.lannoren.appmakerstorenative.data.realm

import io.realm.Realm
import io.realm.RealmObject

/** The local cart's lines. */
open class RealmCart : RealmObject() {
    var itemId: Long = 0

    companion object {
        @JvmStatic
        fun clear() = Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.where(RealmCart::class.java).findAll().deleteAllFromRealm() }
        }
    }
}

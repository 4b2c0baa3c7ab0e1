/*
 * Stores a promo's title and description in Realm, one row per promo id.
 */
package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RealmPromoContent : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var title: String? = null
    var description: String? = null
}

package com.lannoren.appmakerstorenative.data.gadget_item

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A stamp card of a stamp gadget. */
open class RealmStampItem : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var gadgetId: Long = 0
}

package com.lannoren.appmakerstorenative.data.gadget_item

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A point of interest of a gadget, with the place its geofence watches. */
open class RealmPoiItem : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var gadgetId: Long = 0
}

package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** A text the shop asks for with each order (gadget setting). */
open class CustomOrderField : RealmObject() {
    var id: Long = 0
    var title: String? = null
    /**
     * When true, the shop requires a text for this field.
     */
    var isObligatory: Boolean = false
}

package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** An option of a checkout drop-down and its extra price. */
open class TADropDownOption : RealmObject() {
    var id: Long = 0
    var option: String = ""
    /**
     * Extra cost of this option; 0 adds nothing.
     */
    var price: Float = 0f
}

package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmList
import io.realm.RealmObject

/** A choice the shop asks for at checkout (gadget setting), whose options may cost extra. */
open class TADropDown : RealmObject() {
    var id: Long = 0
    /**
     * Starts empty, never null.
     */
    var name: String = ""
    /**
     * Starts empty, so options can be iterated without a null check.
     */
    var options: RealmList<TADropDownOption> = RealmList()
    var isDeliveryRelated: Boolean = false
    var isObligatory: Boolean = false
}

package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** An entry of a gadget kept locally; the shop counts its categories by type "category". */
open class RealmGadgetItem : RealmObject() {
    var gadgetId: Long = 0
    var type: String? = null
}

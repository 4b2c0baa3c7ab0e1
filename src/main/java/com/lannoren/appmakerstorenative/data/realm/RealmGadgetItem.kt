package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmList
import io.realm.RealmObject

/** An item of a gadget, as the gadget's contents list it: the sub-gadgets shown with the item. */
open class RealmGadgetItem : RealmObject() {
    var id: Long = 0
    var gadgetId: Long = 0
    var subGadgetIds: RealmList<Long>? = null
}

package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmList
import io.realm.RealmObject

/** One item of a gadget, with the gadgets nested under it. */
open class RealmGadgetItem : RealmObject() {
    var id: Long = 0
    var gadgetId: Long = 0
    var subGadgetIds: RealmList<Long>? = null
}

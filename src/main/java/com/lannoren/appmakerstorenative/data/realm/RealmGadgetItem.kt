package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmList
import io.realm.RealmObject

/** An item of a gadget, as the gadget's contents list it: the sub-gadgets shown with the item; the shop counts its categories by type "category". */
open class RealmGadgetItem : RealmObject() {
    var id: Long = 0
    var gadgetId: Long = 0
    var type: String? = null
    /**
     * Null unless set; an item may list no sub-gadgets.
     */
    var subGadgetIds: RealmList<Long>? = null
}

package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** A header banner: "url" opens [url], "item" opens an item of a gadget, any other type the gadget. */
open class Banner : RealmObject() {
    var id: Long = 0
    var type: String? = null
    var url: String? = null
    var gadgetId: Long = 0
    var gadgetKey: String? = null
    /**
     * Read when type is "item", together with gadgetId.
     */
    var itemId: Long = 0
    var image: Photo? = null
}

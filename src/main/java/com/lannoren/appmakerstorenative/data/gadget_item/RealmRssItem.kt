package com.lannoren.appmakerstorenative.data.gadget_item

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** An RSS entry; date in seconds; the enclosure is an attached audio or video file. */
open class RealmRssItem : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var gadgetId: Long = 0
    var title: String? = null
    var description: String? = null
    var originalPhoto: String? = null
    /**
     * In seconds, so multiply by 1000 for millisecond APIs.
     */
    var date: Long = 0
    var link: String? = null
    var enclosureUrl: String? = null
    var enclosureType: String? = null
}

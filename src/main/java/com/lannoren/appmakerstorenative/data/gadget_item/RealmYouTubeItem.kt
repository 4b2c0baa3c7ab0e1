package com.lannoren.appmakerstorenative.data.gadget_item

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A video (urlType "video", movieKey) or a channel (urlType "channel"); a video may belong to a channel. */
open class RealmYouTubeItem : RealmObject(), RealmItem, RealmListItem {
    /**
     * The primary key, so copyToRealmOrUpdate with the same id overwrites the stored item.
     */
    @PrimaryKey
    override var id: Long = 0
    var gadgetId: Long = 0
    var title: String? = null
    var urlType: String? = null
    var movieKey: String? = null
    var channel: String? = null
    override var originalPhoto: String? = null
    /**
     * Lists show the video's or channel's [title]; null when the server sent none.
     */
    override val listTitle get() = title
}

/*
 * Stores a product in Realm, unique by id, and feeds item lists through RealmListItem. listTitle
 * is the name, and originalPhoto comes from the photo, or null when there is no photo.
 */
package com.lannoren.appmakerstorenative.data.gadget_item

import com.lannoren.appmakerstorenative.data.realm.Photo
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A product: name, photo, HTML description and a web link. */
open class RealmGoodsItem : RealmObject(), RealmItem, RealmListItem {
    @PrimaryKey
    override var id: Long = 0
    var gadgetId: Long = 0
    var name: String? = null
    var description: String? = null
    var link: String? = null
    var photo: Photo? = null
    override val listTitle get() = name
    override val originalPhoto get() = photo?.original
}

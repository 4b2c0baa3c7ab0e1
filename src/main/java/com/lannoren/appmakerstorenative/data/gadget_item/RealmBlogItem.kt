/*
 * Stores a blog post in Realm, unique by id, and shows it in item lists through RealmListItem,
 * with listTitle read from title. originalPhoto is a stored, settable field that fills the
 * interface's read-only property.
 */
package com.lannoren.appmakerstorenative.data.gadget_item

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A blog post; createdAt is in seconds. */
open class RealmBlogItem : RealmObject(), RealmItem, RealmListItem {
    @PrimaryKey
    override var id: Long = 0
    var gadgetId: Long = 0
    var title: String? = null
    var body: String? = null
    override var originalPhoto: String? = null
    var createdAt: Long = 0
    var isCommentsAllowed: Boolean = false
    override val listTitle get() = title
}

package com.lannoren.appmakerstorenative.data.gadget_item

/** What a gadget's item list shows of an item. */
interface RealmListItem {
    /**
     * Either may be null, so a list row must cope with no title or no photo.
     */
    val listTitle: String?
    val originalPhoto: String?
}

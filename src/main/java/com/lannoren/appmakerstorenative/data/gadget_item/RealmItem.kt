package com.lannoren.appmakerstorenative.data.gadget_item

/** A gadget item, known by its id. */
interface RealmItem {
    val id: Long
}

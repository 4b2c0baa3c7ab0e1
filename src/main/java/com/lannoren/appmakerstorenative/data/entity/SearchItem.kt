package com.lannoren.appmakerstorenative.data.entity

/** A hit of the in-app search: a gadget, or one of its items when [itemId] is set. */
class SearchItem {
    var title: String? = null
    var gadgetId: Long = 0
    var gadgetKey: String? = null
    var itemId: Long = 0

    /**
     * The text shown for the hit. A null title gives an empty string.
     */
    override fun toString() = title ?: ""

    class SearchItemsList : ArrayList<SearchItem>()
}

/*
 * Declares an empty type holding an empty nested wrapper type.
 */
package com.lannoren.appmakerstorenative.data.gadget_item

class RealmAparatItem {
    class RealmAparatItemsWrapper
}

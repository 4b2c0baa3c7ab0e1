package com.lannoren.appmakerstorenative.data.gadget_item

import io.realm.RealmObject

/** A booked time of a booking gadget, in unix seconds. */
open class RealmBookingItem : RealmObject() {
    var gadgetId: Long = 0
    /**
     * Multiply by 1000 before passing to millisecond-based date APIs.
     */
    var startAt: Long = 0
}

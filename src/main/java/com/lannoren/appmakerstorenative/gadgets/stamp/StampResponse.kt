package com.lannoren.appmakerstorenative.gadgets.stamp

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem

/** The gadget's stamp cards for this device, and the server's clock when it answered. */
class StampResponse {
    var items: List<RealmStampItem>? = null
    /**
     * 0 until the server's answer sets it.
     */
    var serverTime: Long = 0

    /** The card after a stamp was added or the card cleared. */
    class StampCreate {
        var item: RealmStampItem? = null
    }
}

/*
 * One page of shop items plus the page total, which the shop list's paging uses.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

class TakeAwayGadgetItemWrapper {
    var items: List<RealmTakeAwayItem>? = null
    var totalPagesCount: Int = 0
}

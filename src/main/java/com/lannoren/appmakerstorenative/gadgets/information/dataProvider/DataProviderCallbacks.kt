package com.lannoren.appmakerstorenative.gadgets.information.dataProvider

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.realm.RealmGadget

/** Where a data provider hands its loads: a first page replaces the list, later pages are appended. */
interface DataProviderCallbacks {
    /**
     * A first page, or a full local load, replaces the list.
     */
    fun setAdapterData(data: List<RealmInformationItem>?)

    fun addAdapterData(data: List<RealmInformationItem>)

    /**
     * Called with true as a load starts and false once it ends, on success or failure.
     */
    fun startLoading(start: Boolean)

    /** The gadget a paged load returned, with its page and item totals. */
    fun updateGadgetInfo(gadget: RealmGadget)
}

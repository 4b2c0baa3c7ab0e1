/*
 * Receives the gadget of a tapped home row; the home adapter always passes a non-null gadget.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list

import com.lannoren.appmakerstorenative.data.realm.RealmGadget

interface OnGadgetItemClickListener {
    fun onGadgetClicked(gadget: RealmGadget?)
}

/*
 * Lists the issuances of the gadget's first stored stamp card, one text row per issuance,
 * formatted with the device's date format. The data is read once from the base fragment's realm
 * when the view is created, so the list does not follow later changes in the database.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import java.util.Date

/** The stamps of the gadget's card, newest first, with those of cleared cards marked. */
class StampHistoryFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val list = inflater.inflate(R.layout.fragment_gadget_stamp_history, container, false) as ListView
        // When there is no card, or its issuances are null, the list is empty.
        val issuances = realm.where(RealmStampItem::class.java).equalTo("gadgetId", gadgetId).findFirst()?.issuances.orEmpty()
        val format = DateFormat.getDateFormat(inflater.context)
        // createdAt is passed to Date, which reads it as milliseconds since the epoch. A larger
        // value comes first.
        val rows = issuances.sortedByDescending { it.createdAt }.map {
            // The cleared label is added after a space, only for issuances marked cleared.
            format.format(Date(it.createdAt)) + if (it.isCleared) " " + getString(R.string.stamp_cleared) else ""
        }
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, rows)
        return list
    }

    companion object {
        @JvmStatic
        fun newInstance(gadgetId: Long): Fragment = StampHistoryFragment().also {
            it.arguments = Bundle().apply { putLong(ARG_GADGET_ID, gadgetId) }
        }
    }
}

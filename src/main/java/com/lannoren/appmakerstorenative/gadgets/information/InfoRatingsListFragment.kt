/*
 * Shows an item's ratings as plain text rows in a ListView built in code, with the item's title on
 * the action bar; a missing item gives an empty list.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.view.ActionBarUtils

/** An article's ratings: stars, comment and author of each. */
class InfoRatingsListFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val item = arguments?.getParcelable<RealmInformationItem>(ARG_ITEM)
        ActionBarUtils.setTitle(activity, item?.title)
        // Rating 3 with comment "Good" gives "★★★☆☆  Good — " plus the author, and null texts
        // become empty. The rating must lie in 0..5, because repeat rejects a negative count.
        val rows = item?.ratings.orEmpty().map { "★".repeat(it.rating) + "☆".repeat(5 - it.rating) + "  " + (it.comment ?: "") + " — " + (it.author ?: "") }
        return ListView(inflater.context).apply { adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, rows) }
    }

    companion object {
        private const val ARG_ITEM = "arg_item"

        fun newInstance(gadgetId: Long, item: RealmInformationItem) = InfoRatingsListFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_GADGET_ID, gadgetId)
                putParcelable(ARG_ITEM, item)
            }
        }
    }
}

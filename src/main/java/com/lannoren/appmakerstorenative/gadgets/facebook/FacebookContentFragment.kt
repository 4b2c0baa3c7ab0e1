/*
 * Shows the Facebook posts stored on this gadget's Realm record in a RecyclerView, through
 * FacebookContentFragmentAdapter.
 */
package com.lannoren.appmakerstorenative.gadgets.facebook

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment

/** The gadget's Facebook feed. */
class FacebookContentFragment : BaseRealmGadgetFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.recycler_view_with_progress, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDefaultTitle()
        // A missing gadget or a missing post list becomes an empty list, so the adapter always
        // receives a list.
        val items = realmGadget?.facebookItems ?: emptyList<FacebookItem>()
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = FacebookContentFragmentAdapter(activity!!, items)
        }
        // The flag is true only when there are no posts.
        stopProgress(items.isEmpty())
    }
}

/*
 * Lists the gadget's YouTube items whose urlType is channel. Tapping one replaces the flContainer
 * content with that channel's videos. The transaction goes on the back stack, so back returns to
 * this list.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmYouTubeItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import io.realm.RealmQuery

/** The gadget's channels; a channel opens its videos, back returns here. */
class YouTubeChannelsFragment : BaseRealmGadgetListFragment<RealmYouTubeItem>() {
    override fun getRealmQuery(): RealmQuery<RealmYouTubeItem> = super.getRealmQuery().equalTo("urlType", "channel")
    override fun isReplaceOneItem() = false
    override fun getChildFragment(parent: RealmYouTubeItem): Fragment? = null
    override fun getRealmClass() = RealmYouTubeItem::class.java

    override fun onItemClick(position: Int, item: RealmYouTubeItem) {
        // A null channel is passed on as an empty string id.
        fragmentManager!!.beginTransaction()
                .replace(R.id.flContainer, YouTubeChannelVideosFragment.newInstance(item.channel ?: ""))
                .addToBackStack(null)
                .commit()
    }
}

/*
 * Lists the gadget's YouTube items whose urlType is video, and on tap starts a vnd.youtube intent
 * for the item's movieKey. YouTubeChannelVideosFragment extends it, keeping this click handling
 * and replacing only the query.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmYouTubeItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment
import com.lannoren.appmakerstorenative.utils.IntentUtils
import io.realm.RealmQuery

/** The gadget's videos; a video opens in the YouTube app. */
open class YouTubeVideosFragment : BaseRealmGadgetListFragment<RealmYouTubeItem>() {
    override fun getRealmQuery(): RealmQuery<RealmYouTubeItem> = super.getRealmQuery().equalTo("urlType", "video")
    override fun isReplaceOneItem() = false
    override fun getChildFragment(parent: RealmYouTubeItem): Fragment? = null
    override fun getRealmClass() = RealmYouTubeItem::class.java

    override fun onItemClick(position: Int, item: RealmYouTubeItem) {
        // Any exception from starting the activity, not only a missing YouTube app, ends in the
        // activity-not-found error.
        try {
            startActivity(IntentUtils.youtubeIntent(item.movieKey))
        } catch (e: Exception) {
            showError(R.string.error_activity_not_found)
        }
    }
}

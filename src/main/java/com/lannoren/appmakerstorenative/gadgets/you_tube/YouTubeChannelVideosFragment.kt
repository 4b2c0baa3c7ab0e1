/*
 * Narrows the inherited video list to one channel. newInstance stores the channel id in the
 * arguments, and the query reads it back to match video items of that channel.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube

import android.os.Bundle
import com.lannoren.appmakerstorenative.data.gadget_item.RealmYouTubeItem
import io.realm.RealmQuery

/** The videos of one channel. */
class YouTubeChannelVideosFragment : YouTubeVideosFragment() {
    /**
     * Starts from realm directly rather than super.getRealmQuery(), then filters by the id that
     * newInstance put in the arguments.
     */
    override fun getRealmQuery(): RealmQuery<RealmYouTubeItem> = realm.where(RealmYouTubeItem::class.java)
            .equalTo("urlType", "video").equalTo("channel", arguments?.getString(ARG_CHANNEL))

    companion object {
        private const val ARG_CHANNEL = "channel"

        fun newInstance(channelId: String) = YouTubeChannelVideosFragment().apply {
            arguments = Bundle().apply { putString(ARG_CHANNEL, channelId) }
        }
    }
}

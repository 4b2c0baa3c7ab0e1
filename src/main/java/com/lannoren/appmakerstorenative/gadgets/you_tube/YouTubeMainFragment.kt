/*
 * Fragment that decides how to show a YouTube gadget from the Realm items stored for its gadgetId.
 * With both videos and channels it shows two tabs. With one video only, it launches an external
 * player and backs out when that returns. Otherwise it fills flContainer with a video list, a
 * channel list or one channel's videos. Choosing a tab clears the child back stack before swapping
 * content. Up and Back pop that child stack before leaving handling to the host.
 */
package com.lannoren.appmakerstorenative.gadgets.you_tube

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.OnBackPressedListener
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmYouTubeItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.IntentUtils

class YouTubeMainFragment : BaseRealmGadgetFragment(), OnBackPressedListener {
    private var tabLayout: TabLayout? = null
    /**
     * Set in onViewCreated and read again by openChannels when the channels tab is picked later.
     * mChannelId is non-null only when exactly one channel exists, which the !! in openChannels
     * depends on.
     */
    private var mChannelsCount = 0
    private var mChannelId: String? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_youtube_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDefaultTitle()

        tabLayout = view.findViewById<TabLayout>(com.mobilesapp.appLandBcompany.R.id.tabLayout)

        val videos = getYoutubeItems("video")
        val channels = getYoutubeItems("channel")
        val videosCount = videos.size
        val hasVideos = videosCount > 0
        mChannelsCount = channels.size
        val hasChannels = mChannelsCount > 0

        if (mChannelsCount == 1) {
            mChannelId = channels[0].channel
        }

        when {
            hasVideos && hasChannels -> setupTabs()
            hasVideos ->
                if (videosCount == 1) {
                    // A lone video skips the list and goes straight to an external intent.
                    // REQUEST_CODE lets onActivityResult close this screen on return, and a failed
                    // launch shows an error message instead of crashing.
                    try {
                        startActivityForResult(IntentUtils.youtubeIntent(videos[0].movieKey), REQUEST_CODE)
                    } catch (e: Exception) {
                        showError(R.string.error_activity_not_found)
                    }

                } else openChildFragment(YouTubeVideosFragment(), arguments)
            hasChannels -> openChannels()
        }
    }

    private fun openChannels() {
        if (mChannelsCount == 1) {
            childFragmentManager.beginTransaction()
                    .replace(R.id.flContainer, YouTubeChannelVideosFragment.newInstance(mChannelId!!))
                    .commit()
        } else {
            openChildFragment(YouTubeChannelsFragment(), arguments)
        }
    }

    /**
     * Filters on gadgetId and on urlType, which the callers pass as "video" or "channel".
     */
    private fun getYoutubeItems(type: String): List<RealmYouTubeItem> = realm.where(RealmYouTubeItem::class.java)
            .equalTo("gadgetId", gadgetId)
            .equalTo("urlType", type)
            .findAll()

    private fun setupTabs() {
        // Skips setup when the view is gone, when the fragment is detached, or when tabs already
        // exist, so the two tabs are never added twice.
        if (tabLayout == null || !isAdded || tabLayout!!.tabCount != 0) return

        tabLayout!!.visibility = View.VISIBLE
        tabLayout!!.addTab(tabLayout!!.newTab().setText(R.string.you_tube_videos_tab), TAB_VIDEOS)
        tabLayout!!.addTab(tabLayout!!.newTab().setText(R.string.you_tube_channels_tab), TAB_CHANNELS)
        tabLayout?.addOnTabSelectedListener(mOnTabSelectedListener)

        openChildFragment(YouTubeVideosFragment(), arguments)
    }


    private fun openTab(tab: TabLayout.Tab) {
        // Drops any pages pushed on top before replacing the content, so Back cannot return into
        // the other tab's pages.
        clearBackStack()
        when (tab.position) {
            TAB_VIDEOS -> openChildFragment(YouTubeVideosFragment(), arguments)
            TAB_CHANNELS -> openChannels()
        }
    }

    private fun clearBackStack() {
        // The do-while pops at least once. On an empty stack that call simply returns false.
        do {
            childFragmentManager.popBackStackImmediate()
        } while (childFragmentManager.backStackEntryCount > 0)
    }

    private fun openChildFragment(fragment: Fragment, bundle: Bundle?) {
        // Every caller passes this fragment's own arguments. The replace is not added to the back
        // stack, so popBackStack never undoes these content swaps.
        fragment.arguments = bundle
        childFragmentManager.beginTransaction()
                .replace(R.id.flContainer, fragment)
                .commit()
    }

    /**
     * The home item never reaches super. It returns false when no child page exists, which leaves
     * Up to the host.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
            if (item!!.itemId == android.R.id.home) popBackStack()
            else super.onOptionsItemSelected(item)

    private fun popBackStack(): Boolean {
        return if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            true
        } else false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Once the external player returns, host back handling runs, so the user leaves the gadget
        // instead of seeing an empty container.
        if (requestCode == REQUEST_CODE) activity?.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        tabLayout?.removeOnTabSelectedListener(mOnTabSelectedListener)
    }

    /**
     * onTabReselected also calls openTab, so tapping the current tab resets it to its root page.
     */
    private val mOnTabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) = openTab(tab)
        override fun onTabUnselected(tab: TabLayout.Tab) {
        }

        override fun onTabReselected(tab: TabLayout.Tab) = openTab(tab)
    }

    /**
     * Returns true only when a child page was popped, which tells the host that Back was consumed.
     */
    override fun onBackPressed() = popBackStack()


    companion object {
        const val REQUEST_CODE = 111
        const val TAB_VIDEOS = 0
        const val TAB_CHANNELS = 1
    }
}

/*
 * Rotates the banners in one image view every five seconds through a handler on the creating
 * thread's looper. A tap reports the banner at the current index to the listener. initBanners
 * resets the index and starts the rotation only for two or more banners, and destroy removes the
 * pending switch.
 */
package com.lannoren.appmakerstorenative.managers

import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.lannoren.appmakerstorenative.data.realm.Banner

/** Shows the app's banners one after another in the header's image view; a tap reports the banner shown. */
class BannerSwitcher(private val activity: FragmentActivity?, private val imageView: ImageView) {

    interface BannerClickListener {
        fun onBannerClick(banner: Banner)
    }

    private val handler = Handler()
    private var banners: List<Banner> = emptyList()
    private var current = 0
    private var listener: BannerClickListener? = null
    private val switcher = object : Runnable {
        override fun run() {
            // Wraps to 0 after the last banner: with 3 banners the index runs 0, 1, 2, 0.
            current = (current + 1) % banners.size
            show()
            handler.postDelayed(this, SWITCH_DELAY_MS)
        }
    }

    init {
        // getOrNull turns a tap on an empty list into nothing.
        imageView.setOnClickListener { banners.getOrNull(current)?.let { listener?.onBannerClick(it) } }
    }

    fun setBannerClickListener(listener: BannerClickListener) {
        this.listener = listener
    }

    fun initBanners(banners: List<Banner>) {
        // Removing the pending switch first keeps a second rotation from running alongside the old
        // one when banners are set again.
        handler.removeCallbacks(switcher)
        this.banners = banners
        current = 0
        imageView.visibility = if (banners.isEmpty()) View.GONE else View.VISIBLE
        if (banners.isEmpty()) return
        show()
        if (banners.size > 1) handler.postDelayed(switcher, SWITCH_DELAY_MS)
    }

    private fun show() {
        val url = banners[current].image?.original
        // Nothing loads when the activity is missing or finishing, or the banner has no original
        // image, so the view keeps its previous picture.
        if (activity != null && !activity.isFinishing && url != null) Glide.with(activity).load(url).into(imageView)
    }

    fun destroy() {
        handler.removeCallbacks(switcher)
    }

    companion object {
        const val SWITCH_DELAY_MS = 5000L
    }
}

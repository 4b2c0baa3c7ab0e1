/*
 * Turns a gadget key into navigation. The key picks a fragment class from SCREENS, and that
 * class's name and an argument bundle go into the host activity's start intent; the host then
 * instantiates the fragment. The "radio" key instead reads the gadget's stream url from Realm and
 * starts the streaming service. Null keys and keys missing from the map do nothing.
 */
package com.lannoren.appmakerstorenative

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.lannoren.appmakerstorenative.fragments.rss.RssFragment
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.blog.BlogMainFragment
import com.lannoren.appmakerstorenative.gadgets.facebook.FacebookContentFragment
import com.lannoren.appmakerstorenative.gadgets.goods.GoodsMainFragment
import com.lannoren.appmakerstorenative.gadgets.you_tube.YouTubeMainFragment
import com.lannoren.appmakerstorenative.gadgets.booking.BookingMainFragment
import com.lannoren.appmakerstorenative.gadgets.events.EventsMainFragment
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorMainFragment
import com.lannoren.appmakerstorenative.gadgets.information.InformationMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.gadgets.radio.MediaStreamingService
import io.realm.Realm

/**
 * Opens a gadget's screen, by the gadget's key, in GadgetActivity (the shop in TakeAwayActivity, over its bottom bar);
 * a radio gadget has no screen: it plays its stream.
 */
class GadgetTransactionImpl(private val activity: FragmentActivity) {

    /**
     * A plain selection never targets an item: itemId is 0 and isItem is false.
     */
    fun onNewGadgetSelected(key: String?, gadgetId: Long) = openGadget(key, gadgetId, 0, false)

    /** With [isItem] and an [itemId], the gadget's screen opens on that item. */
    fun openGadget(key: String?, gadgetId: Long, itemId: Long, isItem: Boolean) {
        // Checked before the map lookup because "radio" has no entry in SCREENS.
        if (key == "radio") return playRadio(gadgetId)
        // A null key also returns here, since the map has no null entry.
        val screen = SCREENS[key] ?: return
        val args = Bundle()
        args.putLong(BaseRealmGadgetFragment.ARG_GADGET_ID, gadgetId)
        // The item id is passed only when both conditions hold. For example, isItem true with
        // itemId 0 opens the gadget's main screen without ARG_ITEM_ID.
        if (isItem && itemId > 0) args.putLong(ARG_ITEM_ID, itemId)
        // Example: "take_away" opens TakeAwayMainFragment in TakeAwayActivity, and "blog" opens
        // BlogMainFragment in GadgetActivity.
        activity.startActivity(if (key == "take_away") TakeAwayActivity.getStartIntent(activity, screen.name, args) else GadgetActivity.getStartIntent(activity, screen.name, args))
    }

    private fun playRadio(gadgetId: Long) {
        // use closes this short-lived Realm even on failure. The managed gadget's title is read
        // inside the block, while the Realm is still open.
        Realm.getDefaultInstance().use { realm ->
            val gadget = realm.where(RealmGadget::class.java).equalTo("id", gadgetId).findFirst()
            // Nothing starts when the gadget, its settings or its url is missing.
            gadget?.settings?.url?.let { activity.startService(MediaStreamingService.getPlayIntent(activity, it, gadget.title)) }
        }
    }

    companion object {
        /**
         * The argument key under which the opened screen finds the item id.
         */
        const val ARG_ITEM_ID = "item_id"

        /** The screen of each gadget key. */
        private val SCREENS = mapOf<String, Class<*>>(
                "blog" to BlogMainFragment::class.java,
                "booking" to BookingMainFragment::class.java,
                "events" to EventsMainFragment::class.java,
                "facebook" to FacebookContentFragment::class.java,
                "form_editor" to FormEditorMainFragment::class.java,
                "goods" to GoodsMainFragment::class.java,
                "information" to InformationMainFragment::class.java,
                "notificator" to com.lannoren.appmakerstorenative.gadgets.notificator.NotificatorMainFragment::class.java,
                "rss" to RssFragment::class.java,
                "stamp" to com.lannoren.appmakerstorenative.gadgets.stamp.StampMainFragment::class.java,
                "take_away" to TakeAwayMainFragment::class.java,
                "you_tube" to YouTubeMainFragment::class.java,
        )
    }
}

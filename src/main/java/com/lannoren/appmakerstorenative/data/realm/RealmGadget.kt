/*
 * Stores one gadget in Realm under its id, together with its settings, icon and any content it
 * carries. Each kind of content has its own nullable list, and nothing here ties a list to the
 * gadget's key. Readers must therefore pick the list themselves and handle null. The form editor
 * parts are spread over its info, photo, items and conditional logic.
 */
package com.lannoren.appmakerstorenative.data.realm

import com.lannoren.appmakerstorenative.data.gadget_item.RealmBlogItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmGoodsItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmRssItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmYouTubeItem
import com.lannoren.appmakerstorenative.gadgets.facebook.FacebookItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RealmGadget : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    /**
     * LoginPointsListFragment finds the shop gadgets by querying this key for "take_away".
     */
    var key: String? = null
    var title: String? = null
    var currencySymbol: String? = null
    var icon: Photo? = null
    var position: Int = 0
    var isSub: Boolean = false
    /**
     * Unlike the other flags, this one starts as true, so a new instance counts as finished unless
     * set otherwise.
     */
    var isFinished: Boolean = true
    var updatedAt: Long = 0
    /**
     * May be null. LoginPointsListFragment then falls back to 0 for the amounts and null for the
     * currency code.
     */
    var settings: GadgetSettings? = null
    // A content gadget's items come with it, each kind under its own key.
    var blogItems: RealmList<RealmBlogItem>? = null
    var goodsItems: RealmList<RealmGoodsItem>? = null
    var youTubeItems: RealmList<RealmYouTubeItem>? = null
    var rssItems: RealmList<RealmRssItem>? = null
    var facebookItems: RealmList<FacebookItem>? = null
    var bookingItems: RealmList<RealmBookingItem>? = null
    var eventsItems: RealmList<RealmEventsItem>? = null
    var formEditorInfo: FormEditorInfo? = null
    var formEditorPhoto: Photo? = null
    var formEditorItems: RealmList<RealmFormEditorItem>? = null
    var conditionalLogicContainer: ConditionalLogicContainer? = null
    var totalPagesCount: Int = 0
    var totalItemsCount: Int = 0
    /** An information gadget's items: all of them, or one page of a filtered load. */
    var informationItems: RealmList<RealmInformationItem>? = null
}

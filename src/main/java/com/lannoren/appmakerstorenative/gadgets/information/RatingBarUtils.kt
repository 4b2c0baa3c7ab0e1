package com.lannoren.appmakerstorenative.gadgets.information

import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import io.realm.Realm

object RatingBarUtils {
    /**
     * Null or empty gives 0. Otherwise it is the plain mean, e.g. 3, 4 and 5 give 4.0.
     */
    fun getAverageRating(ratings: List<InfoRating>?): Float =
            if (ratings == null || ratings.isEmpty()) 0f else ratings.map { it.rating }.average().toFloat()

    /** The gadget's own rating picture, if it has one. */
    fun getImageUrl(realm: Realm, gadgetId: Long): String? =
            realm.where(RealmGadget::class.java).equalTo("id", gadgetId).findFirst()?.settings?.ratingImage

    /** Whether this device has rated the item (its ratings are kept once sent). */
    fun isItemRated(realm: Realm, itemId: Long): Boolean =
            realm.where(InfoRating::class.java).equalTo("itemId", itemId).count() > 0
}

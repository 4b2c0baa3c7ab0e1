package com.lannoren.appmakerstorenative.data.gadget_item

import com.lannoren.appmakerstorenative.data.realm.Photo
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A stamp card of a stamp gadget, with this device's stamps (issuances); geo cards have places and an interval. */
open class RealmStampItem : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var gadgetId: Long = 0
    var title: String? = null
    var description: String? = null
    var issuedMessage: String? = null
    var quantity: Int = 0
    var isUnlimited: Boolean = false
    var photo: Photo? = null
    var lastPhoto: Photo? = null
    /**
     * Starts empty, not null. Cleared issuances stay in the list, so the current card counts only
     * those not cleared.
     */
    var issuances: RealmList<StampIssuance> = RealmList()
    var locations: RealmList<StampLocation>? = null
    /**
     * Boxed, so a card without a single position has null coordinates.
     */
    var latitude: Double? = null
    var longitude: Double? = null
    var radius: Double = 0.0
    var lastUpdateMillis: Long = 0
    var intervalMillis: Long = 0
    var accuracy: String? = null
}

/** One stamp put on the card; cleared ones belong to earlier cards. */
open class StampIssuance : RealmObject() {
    var id: Long = 0
    var createdAt: Long = 0
    var isCleared: Boolean = false
}

/** A place where a geo stamp is collected. */
open class StampLocation : RealmObject() {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var address: String? = null
}

package com.lannoren.appmakerstorenative.data.entity

import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

/** One product line to add to the cart, with the cart's session. */
class TakeAwayAddToCartEntity {
    /**
     * A val, so the one Item is filled in place rather than replaced.
     */
    val item = Item()
    /**
     * Read once at construction. A later token change does not reach an entity already built.
     */
    var apiSessionToken: String? = SessionToken.getSessionToken()

    class Item {
        var productId: Long = 0
        var subProductIds: List<Int>? = null
        var pricedSizeId: Long? = null
        var customPrice: Float? = null
        var quantity: Int = 0
    }
}

package com.lannoren.appmakerstorenative.data.entity

import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

/** New quantities for products in the cart (0 takes a product out). */
class TakeAwayUpdateCartEntity(val items: List<Item>) {
    /**
     * Read once at construction, not again when the entity is sent.
     */
    var apiSessionToken: String? = SessionToken.getSessionToken()

    class Item(val productId: Long, val quantity: Int)
}

package com.lannoren.appmakerstorenative.data.entity

/** How many units the server's cart took or gave back; the cart's session comes with the first call. */
class TakeAwayAddToCartResponse {
    /**
     * Both default to 0 when the response leaves them out.
     */
    var itemsAdded: Int = 0
    var itemsRemoved: Int = 0
    var apiSessionToken: String? = null
}

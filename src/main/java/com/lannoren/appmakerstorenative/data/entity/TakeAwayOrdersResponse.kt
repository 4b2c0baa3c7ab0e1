package com.lannoren.appmakerstorenative.data.entity

/** The signed-in user's orders of a period, newest first. */
class TakeAwayOrdersResponse {
    /**
     * Null, not empty, when the response has no orders field.
     */
    var orders: List<TakeAwayOrder>? = null
}

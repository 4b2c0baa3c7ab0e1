package com.lannoren.appmakerstorenative.gadgets.booking

/** A day of a booking gadget: its bookable times, each taken or free. */
class BookingDayJson {
    /**
     * Null when the server sends no times; readers treat that as an empty day.
     */
    var times: List<Time>? = null

    class Time {
        /** Unix seconds. */
        var startAt: Long = 0
        var isBooked: Boolean = false
    }
}

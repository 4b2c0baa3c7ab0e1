/*
 * Fetches one day's booking times for a gadget, splitting the date with the device's default
 * calendar.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.gadgets.booking.BookingDayJson
import java.util.Calendar
import java.util.Date

/** The times of one day of a booking gadget (month 1 to 12). */
class BookingDayRequest(private val gadgetId: Long, private val date: Date) : BaseRetrofitRequest<BookingDayJson>() {
    override fun loadDataFromNetwork(): BookingDayJson? {
        val c = Calendar.getInstance().also { it.time = date }
        // Calendar months count from 0, so May (4) is sent as 5.
        return service?.getBooking(gadgetId, c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])
    }
}

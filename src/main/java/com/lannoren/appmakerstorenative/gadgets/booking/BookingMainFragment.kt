/*
 * Shows a booking gadget's calendar limited to a window of days, marks days that already hold
 * bookings with a dot, and opens a time list when a day is picked. onViewCreated runs settings,
 * database load, title, then calendar setup in that order, because the calendar bounds read the
 * day counts and the decorator reads the booked timestamps. The booked list is shared between the
 * fragment and its inner decorator.
 */
package com.lannoren.appmakerstorenative.gadgets.booking

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.WordUtils
import com.lannoren.appmakerstorenative.view.BookingPopupView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.prolificinteractive.materialcalendarview.format.DateFormatTitleFormatter
import com.prolificinteractive.materialcalendarview.spans.DotSpan
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import java.util.Calendar

class BookingMainFragment : BaseRealmGadgetFragment(), OnDateSelectedListener {

    /**
     * Length of the selectable window in days, counted from the first allowed day; stays 0 without
     * settings, so the minimum and maximum dates coincide.
     */
    private var mAheadDays: Int = 0
    /**
     * Days from today that cannot be chosen; the minimum date is today plus this count.
     */
    private var mAheadDaysUnavailable: Int = 0
    /**
     * Stays null until initFromDB runs; the decorator then treats every day as unbooked.
     */
    private var mBookedDates: List<Long>? = null

    private val mTitleFormatter = DateFormatTitleFormatter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_booking_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before initCalendarView, whose bounds read the two day counts set here.
        initSettings()
        initFromDB()
        setDefaultTitle()
        initCalendarView()
    }

    private fun initCalendarView() {
        // With aheadDaysUnavailable 2 and aheadDays 30 on June 1, the minimum is June 3 and the
        // maximum July 3.
        val minCalendar = Calendar.getInstance()
        minCalendar.also{
            it.add(Calendar.DAY_OF_MONTH, mAheadDaysUnavailable)
        }
        val maxCalendar = Calendar.getInstance()
        maxCalendar.also{
            // Starts from the minimum rather than now, so the window begins after the unavailable
            // days.
            it.setTimeInMillis(minCalendar.timeInMillis)
            it.add(Calendar.DAY_OF_MONTH, mAheadDays)
        }
        val materialCalendarView = view!!.findViewById<MaterialCalendarView>(R.id.materialCalendarView)
        materialCalendarView.apply{
            state().edit().setMinimumDate(minCalendar).setMaximumDate(maxCalendar).commit()
            setTitleFormatter { day -> WordUtils.capitalize(mTitleFormatter.format(day).toString()) }
            // The decorator reads its color from the activity when built, so the fragment must be
            // attached here.
            addDecorator(CalendarDecorator())
            setSelectionColor(Color.LTGRAY)
            setOnDateChangedListener(this@BookingMainFragment)
        }
    }

    private fun initFromDB() {
        val bookingItems = realm.where(RealmBookingItem::class.java)
            .equalTo("gadgetId", gadgetId)
            .findAll()
        // Keeps one start time per booking; repeats on the same day still give one dot.
        mBookedDates = bookingItems.map{ it.startAt }
    }

    private fun initSettings() {
        // With no settings, both counts stay 0 and the popup is not set up.
        getGadgetSettings()?.let {
            mAheadDays = it.aheadDays
            mAheadDaysUnavailable = it.aheadDaysUnavailable
            view!!.findViewById<BookingPopupView>(R.id.bookingPopup).apply {
                init(view!!.findViewById<SlidingUpPanelLayout>(R.id.slidingUpPanelLayout), false)
                setFromSettings(it)
            }
        }
    }

    override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
        // The listener also fires on deselection; only a selection opens the time list, and the
        // back stack entry returns here on back.
        if (selected) {
            fragmentManager!!.beginTransaction()
                .replace(R.id.container, BookingTimeListFragment.newInstance(gadgetId, date.date))
                .addToBackStack("booking").commit()
        }
    }

    override fun onDestroyView() {
        // Destroys the popup before the base call, while the view is still reachable.
        view!!.findViewById<BookingPopupView?>(R.id.bookingPopup)?.let{
            it.destroy()
        }
        super.onDestroyView()
    }

    private inner class CalendarDecorator : DayViewDecorator {

        internal val color: Int = ContextCompat.getColor(activity!!, R.color.ams_status_approved)

        override fun shouldDecorate(day: CalendarDay): Boolean {
            return isCalendarDayBooked(day)
        }

        override fun decorate(view: DayViewFacade) {
            // Radius 6 dot in the approved status color.
            view.addSpan(DotSpan(6f, color))
        }

        /**
         * Scans every booking for each shown day and stops at the first one with the same year,
         * month and day in the device time zone.
         */
        private fun isCalendarDayBooked(day: CalendarDay): Boolean {
            val itemCalendar = Calendar.getInstance()
            val dayCalendar = day.calendar

            mBookedDates?.let{
                it.forEach {
                    // booked dates are stored in seconds
                    unixtime -> itemCalendar.setTimeInMillis(unixtime * 1000)
                    if (itemCalendar[Calendar.YEAR] == dayCalendar[Calendar.YEAR] &&
                        itemCalendar[Calendar.MONTH] == dayCalendar[Calendar.MONTH] &&
                        itemCalendar[Calendar.DAY_OF_MONTH] == dayCalendar[Calendar.DAY_OF_MONTH]
                    ) {
                        return true
                    }
                }
            }
            return false
        }
    }
}

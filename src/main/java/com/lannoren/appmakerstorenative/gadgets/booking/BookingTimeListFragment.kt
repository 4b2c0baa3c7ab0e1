/*
 * Shows the booking slots for one day. The date arrives in the arguments as milliseconds,
 * BookingDayRequest fetches that day's times, and a ListView shows them with taken slots disabled.
 * Tapping a free slot posts BookingCreateRequest for its start time and, on success, pops back to
 * the previous screen. mTimes is shared state: the response fills it, and both the adapter's
 * enabled check and the click handler index into it, so the labels must stay in the same order as
 * mTimes.
 */
package com.lannoren.appmakerstorenative.gadgets.booking

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.BookingCreateRequest
import com.lannoren.appmakerstorenative.data.network.request.BookingDayRequest
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import java.text.DateFormat
import java.util.Date

/** The times of the day picked in the booking calendar; a free one is booked with a tap. */
class BookingTimeListFragment : BaseRealmGadgetFragment() {
    /**
     * Empty until the day's request returns, and each response replaces the whole list.
     */
    private var mTimes: List<BookingDayJson.Time> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_booking_times, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ARG_DATE holds the Date.time milliseconds set by newInstance, and arguments!! requires
        // the arguments to be present.
        val date = Date(arguments!!.getLong(ARG_DATE))
        ActionBarUtils.setTitle(activity, DateFormat.getDateInstance().format(date))
        // The listener is set before any data arrives, and a position maps to mTimes because the
        // labels are built from mTimes in the same order.
        view.findViewById<ListView>(R.id.lvTimes).setOnItemClickListener { _, _, position, _ -> book(mTimes[position].startAt) }
        startProgress()
        spiceManager.execute(BookingDayRequest(gadgetId, date), object : BaseErrorRequestListener<BookingDayJson>(activity) {
            override fun onRequestSuccess(result: BookingDayJson?) {
                // A null body or a null times list gives an empty day.
                mTimes = result?.times ?: emptyList()
                showTimes()
                stopProgress(mTimes.isEmpty())
            }

            // Stops progress with the flag set to true, whatever onRequestSuccess passed.
            override fun onRequestFinished(success: Boolean) {
                stopProgress(true)
            }
        })
    }

    private fun showTimes() {
        val format = DateFormat.getTimeInstance(DateFormat.SHORT)
        // Start times are in seconds, so they are multiplied by 1000. A taken slot gets a
        // middle-dot separator followed by the taken label after its time.
        val labels = mTimes.map { format.format(Date(it.startAt * 1000)) + if (it.isBooked) " · " + getString(R.string.booking_taken) else "" }
        view!!.findViewById<ListView>(R.id.lvTimes).adapter = object : ArrayAdapter<String>(activity!!, android.R.layout.simple_list_item_1, labels) {
            // Taken slots report as disabled, so the ListView ignores taps on them and book is not
            // reached for those slots.
            override fun isEnabled(position: Int) = !mTimes[position].isBooked
        }
    }

    private fun book(startAt: Long) {
        startProgress()
        spiceManager.execute(BookingCreateRequest(gadgetId, startAt), object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestFinished(success: Boolean) {
                // Progress stops before the outcome is checked, so a failed booking leaves the
                // list showing.
                stopProgress(false)
                if (success) {
                    Toaster.showShort(activity, R.string.booking_done)
                    // On success, pops back to the screen that pushed this one.
                    fragmentManager?.popBackStack()
                }
            }
        })
    }

    companion object {
        private const val ARG_DATE = "date"

        /**
         * The gadget id goes under the base class key so that gadgetId resolves, and the date is
         * stored as epoch milliseconds.
         */
        fun newInstance(gadgetId: Long, date: Date): Fragment {
            val fragment = BookingTimeListFragment()
            fragment.arguments = Bundle().also {
                it.putLong(ARG_GADGET_ID, gadgetId)
                it.putLong(ARG_DATE, date.time)
            }
            return fragment
        }
    }
}

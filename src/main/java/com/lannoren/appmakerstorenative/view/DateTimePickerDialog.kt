/*
 * Asks for a date and then a 24-hour time, both dialogs starting at the current moment, and builds
 * the result in one Calendar shared by both callbacks. A picked date keeps the current hour and
 * minute with seconds set to zero until the time dialog replaces hour and minute, and only then is
 * onDateTimePicked given the millis. Cancelling either dialog calls onCanceled, and a null
 * activity shows nothing.
 */
package com.lannoren.appmakerstorenative.view

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import java.util.Calendar

/** Asks for a date, then a time of day, and hands the moment to the listener. */
class DateTimePickerDialog(private val activity: Activity?) {
    interface OnDateTimePickedListener {
        fun onDateTimePicked(millis: Long)
        fun onCanceled()
    }

    private var listener: OnDateTimePickedListener? = null

    fun setOnDateTimePickedListener(listener: OnDateTimePickedListener) {
        this.listener = listener
    }

    fun show() {
        val activity = activity ?: return
        val c = Calendar.getInstance()
        // The month arrives zero-based, like Calendar.MONTH, so it is set as it is.
        val dateDialog = DatePickerDialog(activity, { _, year, month, day ->
            c.set(year, month, day, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0)
            val timeDialog = TimePickerDialog(activity, { _, hour, minute ->
                c.set(Calendar.HOUR_OF_DAY, hour)
                c.set(Calendar.MINUTE, minute)
                listener?.onDateTimePicked(c.timeInMillis)
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true)
            timeDialog.setOnCancelListener { listener?.onCanceled() }
            timeDialog.show()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        dateDialog.setOnCancelListener { listener?.onCanceled() }
        dateDialog.show()
    }
}

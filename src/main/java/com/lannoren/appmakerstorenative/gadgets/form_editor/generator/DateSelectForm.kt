/*
 * Adds a tappable date label to the base field view, and a tap opens a DatePickerDialog seeded
 * with the chosen date or with today. The chosen date is kept as epoch milliseconds, which is the
 * value saved and restored. It is sent as a yyyy-MM-dd string, and only once a date has been
 * chosen.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.app.DatePickerDialog
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** A date picked in a dialog; kept as milliseconds, sent as yyyy-MM-dd. */
class DateSelectForm(item: RealmFormEditorItem, activity: FragmentActivity) : BaseForm(item, activity) {
    /**
     * 0 means no date has been chosen, and isValid, getValueToSave and fillRequestField all test
     * millis > 0.
     */
    private var millis: Long = 0
    private var textView: TextView? = null

    override fun init(rootView: View) {
        textView = TextView(context).also {
            it.setText(R.string.date)
            it.setPadding(0, 24, 0, 24)
            it.setOnClickListener { pickDate() }
            (rootView as ViewGroup).addView(it, 1)
        }
    }

    private fun pickDate() {
        val c = Calendar.getInstance()
        if (millis > 0) c.timeInMillis = millis
        DatePickerDialog(context, { _, year, month, day ->
            c.set(year, month, day)
            setDate(c.timeInMillis)
        }, c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH]).show()
    }

    private fun setDate(millis: Long) {
        this.millis = millis
        textView?.text = DateFormat.getDateInstance().format(Date(millis))
    }

    override fun restoreValue(value: String) {
        // Saved text that is not a number is ignored, which leaves the field empty.
        value.toLongOrNull()?.let { setDate(it) }
    }

    override fun isValid() = checkFilled(millis > 0)

    override fun getValueToSave(): String? = if (millis > 0) millis.toString() else null

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String>) {
        // Locale.US keeps the digits ASCII whatever the device language, and the key is left out
        // when no date has been chosen.
        if (millis > 0) fields[fieldString] = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))
    }
}

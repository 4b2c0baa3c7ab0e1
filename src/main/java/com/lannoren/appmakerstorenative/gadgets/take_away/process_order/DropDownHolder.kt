/*
 * Binds one take-away drop-down to two views: a summary row in topView with the drop-down's name
 * and price, and spinnerView with a title and a spinner of its options. Picking an option stores
 * it in selectedOption, then calls the optional callback, so the callback reads the choice from
 * selectedOption.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import com.lannoren.appmakerstorenative.adapters.TakeAwayDropDownsAdapter
import com.lannoren.appmakerstorenative.data.realm.TADropDown
import com.lannoren.appmakerstorenative.data.realm.TADropDownOption
import com.mobilesapp.appLandBcompany.R

import java.util.Locale

class DropDownHolder(
        val topView: View, val spinnerView: View,
        val taDropDown: TADropDown, val currency: String?,
        onDropDownSelectedListener: (() -> Unit)?
) {
    val tvTitle = spinnerView.findViewById<TextView>(R.id.tvTitle)
    val spinner = spinnerView.findViewById<Spinner>(com.lannoren.appmakerstorenative.R.id.spinner)
    val tvLabel = topView.findViewById<TextView>(com.lannoren.appmakerstorenative.R.id.tvLabel)
    val tvAmount = topView.findViewById<TextView>(com.lannoren.appmakerstorenative.R.id.tvAmount)
    /**
     * Null until the spinner reports its first selection; it then holds whatever option the
     * adapter returns for the chosen position.
     */
    var selectedOption: TADropDownOption? = null

    init {

        //TOP VIEW
        setLabel(taDropDown.name)
        setAmount(0f)

        //VIEW
        tvTitle.text = taDropDown.name

        val adapter = TakeAwayDropDownsAdapter(currency)
        spinner.adapter = adapter
        adapter.setData(taDropDown.options)
        // The listener is attached after the data is set. A spinner with items normally reports
        // its first item once laid out, so selectedOption fills and the callback fires without a
        // user tap.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedOption = adapter.getItem(position)
                onDropDownSelectedListener?.invoke()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }

        }
    }

    fun setVisible(visible: Boolean) {
        if (visible) {
            spinnerView.visibility = View.VISIBLE
            topView.visibility = View.VISIBLE
        } else {
            spinnerView.visibility = View.GONE
            topView.visibility = View.GONE
        }
    }

    fun setLabel(label: String) {
        tvLabel.text = "$label:"
    }

    /**
     * Zero hides the summary row instead of printing a zero price. Otherwise, 2.5 with currency
     * "EUR" shows "2.50 EUR"; Locale.US keeps the dot as the decimal separator.
     */
    fun setAmount(price: Float) {
        if (price == 0f) {
            topView.visibility = View.GONE
        } else {
            topView.visibility = View.VISIBLE
            tvAmount.text = "%.2f %s".format(Locale.US, price, currency)
        }
    }
}

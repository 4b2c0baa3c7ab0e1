/*
 * Renders a checkout drop-down's options. setData replaces the list, treating null as empty, and
 * the closed and dropdown views share one formatter.
 */
package com.lannoren.appmakerstorenative.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.realm.TADropDownOption
import java.util.Locale

/** The options of a checkout drop-down: "option" or "option (+1.50 EUR)". */
class TakeAwayDropDownsAdapter(private val currency: String?) : BaseAdapter() {
    private var options: List<TADropDownOption> = emptyList()

    fun setData(options: List<TADropDownOption>?) {
        this.options = options ?: emptyList()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = options.size

    /**
     * Returns null outside the list, while getItemId and the views throw for the same position.
     */
    override fun getItem(position: Int): TADropDownOption? = options.getOrNull(position)

    override fun getItemId(position: Int): Long = options[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = text(convertView, parent, android.R.layout.simple_spinner_item, position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = text(convertView, parent, android.R.layout.simple_spinner_dropdown_item, position)

    private fun text(convertView: View?, parent: ViewGroup, layout: Int, position: Int): View {
        val view = convertView as? TextView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false) as TextView
        val option = options[position]
        // Locale.US fixes the decimal point. Option "Large" with price 1.5 and currency "EUR"
        // gives "Large (+1.50 EUR)", and price 0 gives just "Large". A null currency gives "Large
        // (+1.50 )".
        view.text = if (option.price == 0f) option.option else String.format(Locale.US, "%s (+%.2f %s)", option.option, option.price, currency ?: "")
        return view
    }
}

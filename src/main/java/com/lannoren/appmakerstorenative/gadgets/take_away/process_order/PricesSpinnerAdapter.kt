/*
 * Adapts a product's pricedSizes to a Spinner; the list is read once at construction and is empty
 * when null. It uses the platform's simple spinner layouts for the closed view and the drop-down
 * rows, and both go through text().
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayPrice
import java.util.Locale

/** The priced sizes of a product: "name - 1.50 EUR". */
class PricesSpinnerAdapter(private val resources: Resources, item: RealmTakeAwayItem, private val currency: String?) : BaseAdapter() {
    private val prices: List<TakeAwayPrice> = item.pricedSizes ?: emptyList()

    override fun getCount(): Int = prices.size

    /**
     * An out-of-range position gives null here, while getItemId and text() index directly.
     */
    override fun getItem(position: Int): TakeAwayPrice? = prices.getOrNull(position)

    override fun getItemId(position: Int): Long = prices[position].id

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = text(convertView, parent, android.R.layout.simple_spinner_item, position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View = text(convertView, parent, android.R.layout.simple_spinner_dropdown_item, position)

    private fun text(convertView: View?, parent: ViewGroup, layout: Int, position: Int): View {
        // A recycled view is reused when it is a TextView.
        val view = convertView as? TextView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false) as TextView
        val price = prices[position]
        // Locale.US gives a dot: "Large", 2.5 and EUR show "Large - 2.50 EUR"; a null currency
        // leaves a trailing space.
        view.text = String.format(Locale.US, "%s - %.2f %s", price.name, price.price, currency ?: "")
        return view
    }
}

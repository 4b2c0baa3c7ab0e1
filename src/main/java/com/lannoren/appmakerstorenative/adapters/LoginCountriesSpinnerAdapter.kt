/*
 * Adapts a possibly null country list for a spinner. The closed view and the dropdown show the
 * same text; only the framework layouts differ.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.realm.Country

/** Countries as "title phone code" rows, for the country spinner and the phone code list. */
class LoginCountriesSpinnerAdapter(context: Context?, val data: List<Country>?) : BaseAdapter() {

    override fun getCount() = data?.size ?: 0

    override fun getItem(position: Int): Country? = data?.get(position)

    /**
     * 0 stands in for a missing country.
     */
    override fun getItemId(position: Int) = getItem(position)?.id ?: 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
            row(android.R.layout.simple_spinner_item, position, convertView, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
            row(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent)

    private fun row(layout: Int, position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused only if it is a TextView; the cast relies on the framework
        // spinner layouts having a TextView root.
        val view = convertView as? TextView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false) as TextView
        val country = getItem(position)
        // Null parts are dropped. Title "France" with code "+33" gives "France +33", and a missing
        // code gives "France".
        view.text = listOfNotNull(country?.title, country?.phoneCode).joinToString(" ")
        return view
    }
}

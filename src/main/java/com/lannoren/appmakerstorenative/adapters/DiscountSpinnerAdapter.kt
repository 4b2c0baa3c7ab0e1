/*
 * A spinner adapter over a list of discounts. Each item's id is the discount id. The entry whose
 * id equals INIT_VALUE shows only its name, and every other entry adds the take-away discount
 * label and its percent.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.Discount

class DiscountSpinnerAdapter(private val context: Context) : BaseAdapter() {

    private var mData: List<Discount>? = null

    fun setData(data: List<Discount>) {
        mData = data
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return mData?.size ?: 0
    }

    override fun getItem(position: Int): Discount {
        // This needs setData to have run first. Before that getCount returns 0, so the spinner
        // requests no items.
        return mData!![position]
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).id.toLong()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        // A new row is inflated on every call, and convertView is not reused.
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_process_order_discount_item, viewGroup, false)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)

        getItem(position).let {
            if (it.id == INIT_VALUE) {
                tvTitle.text = it.name
            } else {
                // For example, a discount named "Student" with percent 10 shows "Student" on the
                // first line and the label followed by "10%" on the second.
                tvTitle.text = "${it.name}\n${context.getString(R.string.take_away_discount)} ${it.percent}%"
            }
        }

        return view
    }


    companion object {
        /**
         * Compared with each discount id in getView.
         */
        val INIT_VALUE = 0
    }


}

/*
 * Shows the discounts given to newInstance in a spinner behind a placeholder row. On Apply, it
 * finishes the hosting activity with RESULT_OK and the chosen Discount as an extra. The list
 * travels as a parcelable argument, so the fragment has to be created through newInstance.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.DiscountSpinnerAdapter
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.view.ActionBarUtils

/** Picks one of the shop's extra discounts; the activity ends with it (or with none) under ARG_DISCOUNT. */
class TakeAwayDiscountChooserFragment : BaseAppFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_take_away_discount_chooser, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.additional_discount))
        val adapter = DiscountSpinnerAdapter(activity!!)
        // The first row asks for a choice; it is no discount.
        val none = Discount().apply { id = DiscountSpinnerAdapter.INIT_VALUE; name = getString(R.string.choose_discount) }
        // The placeholder sits at index 0, so the spinner starts on it and the real discounts
        // follow in their given order.
        adapter.setData(listOf(none) + arguments!!.getParcelableArrayList<Discount>(ARG_DISCOUNTS)!!)
        val spinner = view.findViewById<Spinner>(R.id.spinnerDiscounts)
        spinner.adapter = adapter
        view.findViewById<View>(R.id.btnApply).setOnClickListener {
            // selectedItemPosition stays at the placeholder's 0 until the user picks another row.
            val discount = adapter.getItem(spinner.selectedItemPosition)
            // The placeholder is told apart by its INIT_VALUE id and sent as a null extra; Apply
            // without a choice still ends with RESULT_OK.
            activity!!.setResult(Activity.RESULT_OK, Intent().putExtra(ARG_DISCOUNT, if (discount.id == DiscountSpinnerAdapter.INIT_VALUE) null else discount))
            activity!!.finish()
        }
    }

    companion object {
        const val REQUEST_CODE = 46
        const val ARG_DISCOUNT = "arg_discount"
        private const val ARG_DISCOUNTS = "arg_discounts"

        fun newInstance(discounts: ArrayList<Discount>): TakeAwayDiscountChooserFragment =
                TakeAwayDiscountChooserFragment().apply { arguments = Bundle().apply { putParcelableArrayList(ARG_DISCOUNTS, discounts) } }
    }
}

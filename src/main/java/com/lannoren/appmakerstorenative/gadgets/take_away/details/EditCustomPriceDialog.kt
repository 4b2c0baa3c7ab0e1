/*
 * Builds an AlertDialog around one decimal-number field, prefilled with the current price, and
 * checks the entry before passing it on. newInstance stores the price, the currency and the
 * zero-price rule as arguments, and onCreateDialog reads them back. The positive button's handler
 * either shows a toast or hands the price to the target fragment and dismisses.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.Toaster
import java.util.Locale

/** Asks the price the customer sets for a product; hands it to the target fragment (OnPriceReadyCallback). */
class EditCustomPriceDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are put only by newInstance, so the dialog has to be made through it.
        val args = arguments!!
        val input = EditText(activity)
        input.id = android.R.id.edit
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // Locale.US keeps a dot as the separator: 3.5f shows as "3.50".
        input.setText(String.format(Locale.US, "%.2f", args.getFloat(ARG_PRICE)))
        input.hint = args.getString(ARG_CURRENCY)
        val dialog = AlertDialog.Builder(activity!!)
                .setTitle(R.string.edit_price)
                .setView(input)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        // The dialog stays open on a price it refuses.
        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is shown; setting its listener
            // here replaces the default handler, which would dismiss on every press.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A comma is read as the decimal point, so "3,50" gives 3.5; text that still
                // doesn't parse gives null.
                val price = input.text.toString().replace(',', '.').toFloatOrNull()
                // Rejects a missing number, a negative price, and 0 unless zero was allowed.
                if (price == null || price < 0 || (price == 0f && !args.getBoolean(ARG_ALLOW_ZERO))) {
                    Toaster.showShort(activity, R.string.take_away_wrong_price)
                } else {
                    (targetFragment as? OnPriceReadyCallback)?.onPriceReady(price)
                    dismiss()
                }
            }
        }
        return dialog
    }

    companion object {
        const val REQUEST_CODE = 23
        const val TAG = "EditCustomPriceDialog"
        private const val ARG_PRICE = "arg_price"
        private const val ARG_CURRENCY = "arg_currency"
        private const val ARG_ALLOW_ZERO = "arg_allow_zero"

        fun newInstance(price: Float, currency: String?, allowZeroPrice: Boolean): EditCustomPriceDialog {
            val dialog = EditCustomPriceDialog()
            dialog.arguments = Bundle().apply {
                putFloat(ARG_PRICE, price)
                putString(ARG_CURRENCY, currency)
                putBoolean(ARG_ALLOW_ZERO, allowZeroPrice)
            }
            return dialog
        }
    }
}

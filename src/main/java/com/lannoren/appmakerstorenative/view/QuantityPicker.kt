/*
 * A row of a minus button, the quantity text and a plus button, where each tap asks change for one
 * less or one more. change ignores or reports a value that is out of range, and lets the
 * listener's onValidate replace any other value. It stores, shows and reports a result only when
 * it differs from the current quantity. setQuantity stores and shows a value with no checks or
 * callbacks.
 */
package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.lannoren.appmakerstorenative.R

/** A quantity between minus and plus buttons: the listener checks each new value, and hears when one goes below the base. */
class QuantityPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val mTvQuantity = TextView(context)
    private var mQuantity = 1
    private var mMaxQuantity = Int.MAX_VALUE
    private var mBaseQuantity = 1
    /**
     * Starts true, so the maximum is ignored until setQuantityNotLimited(false) is called.
     */
    private var mNotLimited = true
    private var mListener: QuantityPickerListener? = null

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(Button(context).apply { id = R.id.btnMinus; text = "-"; setOnClickListener { change(mQuantity - 1) } })
        addView(mTvQuantity.apply { id = R.id.tvQuantity; gravity = Gravity.CENTER; minEms = 2 })
        addView(Button(context).apply { id = R.id.btnPlus; text = "+"; setOnClickListener { change(mQuantity + 1) } })
    }

    private fun change(wanted: Int) {
        // Example: with base 2 and quantity 2, minus asks for 1, so only onMinReached runs and 2
        // stays.
        if (wanted < mBaseQuantity) return mListener?.onMinReached() ?: Unit
        if (!mNotLimited && wanted > mMaxQuantity) return
        // Without a listener the wanted value is taken as it is.
        val valid = mListener?.onValidate(wanted) ?: wanted
        if (valid == mQuantity) return
        setQuantity(valid)
        mListener?.onCountChanged(valid)
    }

    fun setQuantityNotLimited(notLimited: Boolean) {
        mNotLimited = notLimited
    }

    fun setMaxQuantity(maxQuantity: Int) {
        mMaxQuantity = maxQuantity
    }

    /** The least quantity (at least 1); going below it reports onMinReached. */
    fun setBaseQuantity(baseQuantity: Int?) {
        mBaseQuantity = maxOf(baseQuantity ?: 1, 1)
    }

    fun setQuantity(quantity: Int) {
        mQuantity = quantity
        mTvQuantity.text = quantity.toString()
    }

    fun setQuantityPickerListener(listener: QuantityPickerListener) {
        mListener = listener
    }

    interface QuantityPickerListener {
        fun onMinReached()
        fun onCountChanged(quantity: Int)
        fun onValidate(numberToValidate: Int): Int
    }
}

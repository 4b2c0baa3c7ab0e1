/*
 * Shows a tappable category picker from the activity's layout in place of the action bar title,
 * and fills in its title and subtitle lines. The constructor wires the picker once, and
 * setActionBarTitle can then be called again and again to refresh both lines.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.lannoren.appmakerstorenative.R

class ActionBarController(private val activity: AppCompatActivity, private val gadgetName: String?, listener: View.OnClickListener) {

    private var tvCategoryTitle: TextView? = null
    private var tvCategorySubtitle: TextView? = null

    init {
        activity.supportActionBar?.apply {
            setDisplayShowCustomEnabled(false)
        }

        // If the layout has no picker, both text views stay null and later title updates only turn
        // off the built-in title.
        val llCategoryPicker = activity.findViewById<View>(R.id.llCategoryPicker)
        if (llCategoryPicker != null) {
            llCategoryPicker.visibility = View.VISIBLE
            tvCategoryTitle = llCategoryPicker.findViewById(R.id.tvTitle)
            tvCategorySubtitle = llCategoryPicker.findViewById(R.id.tvSubtitle)
            llCategoryPicker.setOnClickListener(listener)
        }

    }

    fun setActionBarTitle(categoryName: String?, subCategoryName: String?) {
        activity.supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
        }

        // An empty category falls back to the gadget name, so ("", "Drinks") shows the gadget name
        // above "Drinks".
        setTextOrHide(tvCategoryTitle, if (TextUtils.isEmpty(categoryName)) gadgetName else categoryName)
        setTextOrHide(tvCategorySubtitle, subCategoryName)
    }

    private fun setTextOrHide(textView: TextView?, text: CharSequence?) {
        if (textView != null) {
            if (TextUtils.isEmpty(text)) {
                // GONE rather than INVISIBLE, so an empty line takes up no space.
                textView.visibility = View.GONE
            } else {
                textView.text = text
                textView.visibility = View.VISIBLE
            }
        }
    }
}

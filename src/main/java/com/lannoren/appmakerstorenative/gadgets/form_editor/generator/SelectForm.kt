/*
 * Shows the item's options in a spinner whose first row is a sentinel option carrying
 * NOTHING_SELECTED, and maps the selection to a saved id string. The spinner exists only after
 * init; until then selectedId reports NOTHING_SELECTED and restoreValue does nothing.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorMainFragment.Companion.NOTHING_SELECTED
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorSpinnerAdapter

/** A spinner of the field's options, led by an empty "nothing selected" row; a change runs [onChange]. */
class SelectForm(item: RealmFormEditorItem, activity: FragmentActivity, private val onChange: () -> Unit) : BaseForm(item, activity) {
    /**
     * Index 0 is the sentinel, so each real option sits one position after its place in
     * item.options.
     */
    private val options = listOf(FormEditorSelectOption().also { it.id = NOTHING_SELECTED }) + item.options.orEmpty()
    private var spinner: Spinner? = null

    override fun init(rootView: View) {
        spinner = Spinner(context).also {
            it.adapter = FormEditorSpinnerAdapter(context, options)
            it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onChange()

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            (rootView as ViewGroup).addView(it, 1)
        }
    }

    /**
     * The id the adapter reports for the selected row, or NOTHING_SELECTED while there is no
     * spinner.
     */
    private fun selectedId(): Long = spinner?.selectedItemId ?: NOTHING_SELECTED

    override fun restoreValue(value: String) {
        // A value matching no option gives -1, which is raised to 0 and selects the empty row;
        // "42" matching the option at list index 3 selects 3.
        spinner?.setSelection(options.indexOfFirst { it.id.toString() == value }.coerceAtLeast(0))
    }

    override fun isValid() = checkFilled(selectedId() != NOTHING_SELECTED)

    /**
     * Null rather than an id string when the empty row is selected, so fillRequestField then
     * leaves the field out.
     */
    override fun getValueToSave(): String? = selectedId().takeIf { it != NOTHING_SELECTED }?.toString()

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String>) {
        getValueToSave()?.let { fields[fieldString] = it }
    }
}

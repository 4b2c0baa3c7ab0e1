/*
 * Adds an EditText to the field view, several lines tall for the textarea type and single-line for
 * others. Its text is the value that is saved, restored and sent.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorMainFragment

/** A text field, one line ("input") or several ("textarea"). */
class InputForm(item: RealmFormEditorItem, activity: FragmentActivity) : BaseForm(item, activity) {
    private var editText: EditText? = null

    override fun init(rootView: View) {
        editText = EditText(context).also {
            if (item.elementType == FormEditorMainFragment.TEXTAREA) it.minLines = 3 else it.setSingleLine()
            (rootView as ViewGroup).addView(it, 1)
        }
    }

    override fun restoreValue(value: String) {
        editText?.setText(value)
    }

    /**
     * Text made only of whitespace counts as empty.
     */
    override fun isValid() = checkFilled(!editText?.text.isNullOrBlank())

    override fun getValueToSave(): String? = editText?.text?.toString()

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String>) {
        // Unlike the date, image and location fields, this always writes its key, even when the
        // text is empty.
        fields[fieldString] = editText?.text?.toString() ?: ""
    }
}

/*
 * Builds one check box per option of the form item and reads back which are checked, in option
 * order, to validate, save and send the field. The box map is filled only by init, so the other
 * calls see no boxes before it runs.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem

/** A check box per option; its value is the checked option ids, comma separated; a change runs [onChange]. */
class MultiselectForm(item: RealmFormEditorItem, activity: FragmentActivity, private val onChange: () -> Unit) : BaseForm(item, activity) {
    /**
     * Keyed by option id; a linked map, so iteration follows the order the options were added.
     */
    private val boxes = mutableMapOf<Long, CheckBox>()

    override fun init(rootView: View) {
        item.options.orEmpty().forEachIndexed { i, option ->
            boxes[option.id] = CheckBox(context).also {
                it.text = option.title
                it.setOnCheckedChangeListener { _, _ -> onChange() }
                (rootView as ViewGroup).addView(it, i + 1)
            }
        }
    }

    private fun checkedIds() = boxes.filterValues { it.isChecked }.keys.map { it.toString() }

    override fun restoreValue(value: String) {
        // An empty value splits to a single empty string, which matches no id, so every box ends
        // up unchecked.
        val ids = value.split(",")
        boxes.forEach { (id, box) -> box.isChecked = id.toString() in ids }
    }

    override fun isValid() = checkFilled(checkedIds().isNotEmpty())

    override fun getValueToSave(): String? = checkedIds().joinToString(",")

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String>) {
        // One indexed key per checked id: ids 3 and 7 under "f" give f[0]=3 and f[1]=7.
        checkedIds().forEachIndexed { i, id -> fields["$fieldString[$i]"] = id }
    }
}

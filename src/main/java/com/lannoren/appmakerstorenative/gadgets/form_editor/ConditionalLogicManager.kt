/*
 * Sets each field's visibility from a logic map keyed by field id. A rule holds when a visible
 * referenced field's saved value, split on commas, contains the rule value, inverted when isNot is
 * set. The rules are combined with any or all, and the field is shown when that outcome equals
 * isShow.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

import com.lannoren.appmakerstorenative.data.realm.ConditionalLogicFormEditor
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.BaseForm

/** Shows or hides the form's fields by its conditional logic, reading the other fields' current values. */
class ConditionalLogicManager {
    private var mLogic: Map<Long?, ConditionalLogicFormEditor>? = null

    fun setConditionalLogicMap(map: Map<Long?, ConditionalLogicFormEditor>?) {
        mLogic = map
    }

    fun validateFormItems(forms: List<BaseForm>) {
        // Forms are updated in list order, so a field hidden earlier in this pass affects the
        // rules of later fields.
        forms.forEach { form ->
            val logic = mLogic?.get(form.item.id) ?: return@forEach
            val results = logic.rules.orEmpty().map { rule ->
                val other = forms.find { it.item.id == rule.fieldId }?.takeIf { it.isShow() }
                (other?.getValueToSave()?.split(",")?.contains(rule.value) == true) != rule.isNot
            }
            val holds = if (logic.isAny) results.any { it } else results.all { it }
            form.setShow(holds == logic.isShow)
        }
    }
}

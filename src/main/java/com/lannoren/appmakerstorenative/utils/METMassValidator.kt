package com.lannoren.appmakerstorenative.utils

import android.util.Patterns
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator

/** Validates several fields at once; each field shows the error of its first failing validator. */
class METMassValidator {
    private val fields = LinkedHashMap<MaterialEditText, MutableList<METValidator>>()

    fun add(editText: MaterialEditText?, validator: METValidator?) {
        // Null fields and validators are ignored. The order of adding sets the order of checks.
        if (editText != null && validator != null) fields.getOrPut(editText) { ArrayList() }.add(validator)
    }

    fun clear() = fields.clear()

    /** Every field is checked, so all errors show at once. */
    fun validate(): Boolean = fields.map { (editText, validators) -> validators.all { editText.validateWith(it) } }.all { it }

    class EmptyValidator(errorMessage: String) : METValidator(errorMessage) {
        override fun isValid(text: CharSequence, isEmpty: Boolean) = !isEmpty
    }

    class LengthValidator(errorMessage: String, private val minLength: Int) : METValidator(errorMessage) {
        /**
         * Spaces count toward the length.
         */
        override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length >= minLength
    }

    /** An empty field passes; EmptyValidator is there for that. */
    class EmailValidator(errorMessage: String) : METValidator(errorMessage) {
        override fun isValid(text: CharSequence, isEmpty: Boolean) = isEmpty || Patterns.EMAIL_ADDRESS.matcher(text).matches()
    }
}

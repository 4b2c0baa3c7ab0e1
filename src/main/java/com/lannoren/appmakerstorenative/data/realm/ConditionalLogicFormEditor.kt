package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmList
import io.realm.RealmObject

/**
 * The logic of the form field [id]: it is shown ([isShow]) or hidden when all [rules] hold, or any
 * of them with [isAny]; otherwise the opposite.
 */
open class ConditionalLogicFormEditor : RealmObject() {
    var id: Long = 0
    /**
     * With the defaults, the field is shown when all rules hold and hidden otherwise.
     */
    var isShow: Boolean = true
    var isAny: Boolean = false
    var rules: RealmList<ConditionalLogicRule>? = null
}

/** Holds when the field [fieldId]'s value is (or with [isNot], is not) [value]; a multiselect holds it among its values. */
open class ConditionalLogicRule : RealmObject() {
    var fieldId: Long = 0
    var value: String? = null
    /**
     * False means the rule holds when the value equals [value].
     */
    var isNot: Boolean = false
}

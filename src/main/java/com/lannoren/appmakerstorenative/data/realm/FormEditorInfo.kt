package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmList
import io.realm.RealmObject

/** The header of a form editor gadget. */
open class FormEditorInfo : RealmObject() {
    var title: String? = null
    var description: String? = null
}

/** A form's conditional logic, one entry per field it shows or hides. */
open class ConditionalLogicContainer : RealmObject() {
    /**
     * Null until set, so check it before reading its entries.
     */
    var conditionalLogicFormEditorArrayList: RealmList<ConditionalLogicFormEditor>? = null
}

package com.lannoren.appmakerstorenative.data.gadget_item

import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A field of a form editor gadget; select and multiselect fields carry their options. */
open class RealmFormEditorItem : RealmObject() {
    /**
     * Unique per table, so saving a field with an existing id targets that row.
     */
    @PrimaryKey
    var id: Long = 0
    var gadgetId: Long = 0
    var position: Int = 0
    var elementType: String? = null
    var title: String? = null
    var isMandatory: Boolean = false
    var isKeepAfterSubmit: Boolean = false
    /**
     * Filled for select and multiselect fields. It may be null for the others.
     */
    var options: RealmList<FormEditorSelectOption>? = null
}

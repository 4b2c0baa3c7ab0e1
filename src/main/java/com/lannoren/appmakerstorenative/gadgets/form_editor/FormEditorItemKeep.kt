package com.lannoren.appmakerstorenative.gadgets.form_editor

import io.realm.RealmObject

/** A form value kept after a send ("keep after submit"), per gadget and user token. */
open class FormEditorItemKeep() : RealmObject() {
    var gadgetId: Long = 0
    var token: String? = null
    var fieldId: Long = 0
    var elementType: String? = null
    var value: String? = null

    /**
     * Realm needs the no-argument constructor; this one fills every field at once.
     */
    constructor(gadgetId: Long, token: String?, fieldId: Long, elementType: String?, value: String?) : this() {
        this.gadgetId = gadgetId
        this.token = token
        this.fieldId = fieldId
        this.elementType = elementType
        this.value = value
    }
}

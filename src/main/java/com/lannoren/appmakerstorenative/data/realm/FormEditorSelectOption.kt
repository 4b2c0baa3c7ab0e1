package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** An option of a form's select field; the spinner's dropdown rows show its [toString], the title. */
open class FormEditorSelectOption : RealmObject() {
    var id: Long = 0
    var title: String? = null

    /**
     * An untitled option shows as an empty row, not "null".
     */
    override fun toString(): String = title ?: ""
}

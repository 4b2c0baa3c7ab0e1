package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** A profile field the app asks its users for (key "name", "email", "phone", ...), and whether it must be filled. */
open class EndUserField : RealmObject() {
    /**
     * The field's key as the server names it; null until set.
     */
    var key: String? = null
    var isObligatory: Boolean = false
}

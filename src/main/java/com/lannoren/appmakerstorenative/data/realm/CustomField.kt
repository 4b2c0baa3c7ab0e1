package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** A field of the app's own: its title in the status, its value in a user's profile. */
open class CustomField : RealmObject() {
    /**
     * The id ties the status's field to the value in a profile.
     */
    var id: Long = 0
    var title: String? = null
    var isObligatory: Boolean = false
    var value: String? = null
}

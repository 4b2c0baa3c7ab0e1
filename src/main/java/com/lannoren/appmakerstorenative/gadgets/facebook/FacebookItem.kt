/*
 * Realm model for one feed post, declared open so Realm can subclass it, with only the title
 * non-null.
 */
package com.lannoren.appmakerstorenative.gadgets.facebook

import io.realm.RealmObject
import java.util.Date

/** A post of the Facebook feed. */
open class FacebookItem : RealmObject() {
    var title: String = ""
    var description: String? = null
    var urlTitle: String? = null
    var urlImage: String? = null
    var date: Date? = null
    var urlDate: String? = null
}

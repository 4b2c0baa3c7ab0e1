package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** A string kept in a Realm list. */
open class RealmString : RealmObject() {
    var value: String = ""
}

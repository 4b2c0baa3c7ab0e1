package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

open class Photo : RealmObject() {
    var original: String? = null
}

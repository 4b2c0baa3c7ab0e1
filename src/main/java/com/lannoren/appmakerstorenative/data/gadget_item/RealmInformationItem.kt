package com.lannoren.appmakerstorenative.data.gadget_item

import io.realm.RealmObject

open class RealmInformationItem : RealmObject() {
    var id: Long = 0
}

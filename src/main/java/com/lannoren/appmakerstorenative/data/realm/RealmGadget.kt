package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RealmGadget : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var key: String? = null
    var title: String? = null
    var icon: Photo? = null
    var position: Int = 0
    var isSub: Boolean = false
    var isFinished: Boolean = true
    var updatedAt: Long = 0
    var settings: GadgetSettings? = null
}

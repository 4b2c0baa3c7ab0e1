package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** The status's stamp of a gadget: its id and when it last changed on the server. */
open class GadgetUpdate : RealmObject() {
    /**
     * No primary key, so equal ids are not merged on save.
     */
    var id: Long = 0
    var updatedAt: Long = 0
}

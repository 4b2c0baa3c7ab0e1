package com.lannoren.appmakerstorenative.data.user_realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The user's points in one shop gadget; gadget id 0 holds the shared points. */
open class PointDetails : RealmObject() {
    /**
     * One row per gadget; saving again for a gadget replaces that row.
     */
    @PrimaryKey
    var gadgetId: Long = 0
    var total: Int = 0
    var spent: Int = 0
    var available: Int = 0
}

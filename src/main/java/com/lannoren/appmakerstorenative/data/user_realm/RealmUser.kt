package com.lannoren.appmakerstorenative.data.user_realm

import com.lannoren.appmakerstorenative.managers.RealmUtils
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The signed-in end user, as the server returns it. */
open class RealmUser : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var token: String? = null

    companion object {
        @JvmStatic
        fun clear() = RealmUtils.getUserRealm().use { realm ->
            realm.executeTransaction { it.where(RealmUser::class.java).findAll().deleteAllFromRealm() }
        }
    }
}

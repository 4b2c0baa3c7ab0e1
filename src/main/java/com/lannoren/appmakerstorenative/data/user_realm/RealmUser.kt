package com.lannoren.appmakerstorenative.data.user_realm

import com.lannoren.appmakerstorenative.managers.RealmUtils
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The signed-in end user, as the server returns it. */
open class RealmUser : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var token: String? = null
    var refLink: String? = null

    companion object {
        /** The signed-in user, detached from the realm, or null. */
        @JvmStatic
        fun getUser(): RealmUser? = RealmUtils.getUserRealm().use { realm ->
            realm.where(RealmUser::class.java).findFirst()?.let { realm.copyFromRealm(it) }
        }

        @JvmStatic
        fun clear() = RealmUtils.getUserRealm().use { realm ->
            realm.executeTransaction { it.where(RealmUser::class.java).findAll().deleteAllFromRealm() }
        }
    }
}

package com.lannoren.appmakerstorenative.data.user_realm

import com.lannoren.appmakerstorenative.managers.RealmUtils
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The signed-in end user, as the server returns it. */
open class RealmUser : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var token: String? = null
    var isTeamMember: Boolean = false

    companion object {
        /** Whether the signed-in user belongs to the app's team (may add and edit articles). */
        @JvmStatic
        fun isUserTeamMember(): Boolean = RealmUtils.getUserRealm().use { it.where(RealmUser::class.java).findFirst()?.isTeamMember == true }

        @JvmStatic
        fun clear() = RealmUtils.getUserRealm().use { realm ->
            realm.executeTransaction { it.where(RealmUser::class.java).findAll().deleteAllFromRealm() }
        }
    }
}

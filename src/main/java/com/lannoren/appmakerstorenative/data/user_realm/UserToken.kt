package com.lannoren.appmakerstorenative.data.user_realm

import com.lannoren.appmakerstorenative.managers.RealmUtils
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The signed-in user's token: kept in the user realm when remembered, else for this run only. */
open class UserToken : RealmObject() {
    /**
     * Key fixed at 1, so saveUserToken replaces the one stored token.
     */
    @PrimaryKey
    var id: Long = 1
    var token: String? = null

    companion object {
        /**
         * Set for this run; while null, the token stored in the realm is read instead.
         */
        private var staticToken: String? = null

        /** Not cached: a request thread reading the realm while logout clears both would bring the token back. */
        @JvmStatic
        fun getStaticToken(): String? = staticToken ?: RealmUtils.getUserRealm().use { realm ->
            realm.where(UserToken::class.java).findFirst()?.token
        }

        @JvmStatic
        fun setStaticToken(token: String?) {
            staticToken = token
        }

        @JvmStatic
        fun saveUserToken(token: String?) {
            // The memory copy is set first, so this run sees the token even if it is not read from
            // the realm.
            staticToken = token
            RealmUtils.getUserRealm().use { realm ->
                realm.executeTransaction { it.copyToRealmOrUpdate(UserToken().also { saved -> saved.token = token }) }
            }
        }

        /**
         * An empty token counts as signed out, the same as null.
         */
        @JvmStatic
        fun isAuthorized(): Boolean = !getStaticToken().isNullOrEmpty()
    }
}

package com.lannoren.appmakerstorenative.managers

import io.realm.Realm
import io.realm.RealmConfiguration

/** The user's data (token, profile) live in a realm of their own, apart from the app's content. */
object RealmUtils {
    @JvmStatic
    fun getUserRealm(): Realm = Realm.getInstance(RealmConfiguration.Builder().name("user.realm").build())
}

/*
 * Reloads the signed-in user's profile and saves it through RealmUser.save before returning it, so
 * the stored data stays current.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser

/** The signed-in user's profile (and points), stored again. */
class LoginShowProfileRequest : BaseRetrofitRequest<RealmUser>() {
    override fun loadDataFromNetwork(): RealmUser? = service?.getLoginUserItem()?.also { RealmUser.save(it) }
}

/*
 * Sends the edited profile fields and saves the returned user through RealmUser.save, so the
 * stored profile follows the server.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser

class UpdateUserRequest(private val signUpModel: SignUpModel) : BaseRetrofitRequest<RealmUser>() {
    override fun loadDataFromNetwork(): RealmUser? = service?.endUserUpdate(signUpModel)?.also { RealmUser.save(it) }
}

package com.lannoren.appmakerstorenative.data.network.request

import android.content.Context
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser

/** Signs in by login and password, or by a social account; the user is stored, the caller keeps the token. */
class EndUserLoginRequest(context: Context, private val loginModel: LoginModel) : BaseRetrofitRequest<RealmUser>() {
    /**
     * The user is stored before the listener runs; the token is not saved here.
     */
    override fun loadDataFromNetwork(): RealmUser? = service?.endUserLogin(loginModel)?.also { RealmUser.save(it) }
}

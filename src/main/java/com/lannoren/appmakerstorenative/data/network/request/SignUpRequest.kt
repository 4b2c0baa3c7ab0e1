package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken

/** Registers the user, who is then signed in: the token is kept and the user stored. */
class SignUpRequest(private val signUpModel: SignUpModel) : BaseRetrofitRequest<RealmUser>() {
    override fun loadDataFromNetwork(): RealmUser? = service?.endUserSignUp(signUpModel)?.also {
        // Sign-up leaves the user signed in, so the token is kept here before the user is stored.
        UserToken.saveUserToken(it.token)
        RealmUser.save(it)
    }
}

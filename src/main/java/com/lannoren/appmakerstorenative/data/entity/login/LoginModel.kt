package com.lannoren.appmakerstorenative.data.entity.login

/** A sign-in: login (e-mail, name or phone) and password, or a social account. */
class LoginModel(var login: String? = null, var password: String? = null) {
    var socialModel: SocialModel? = null

    /**
     * A social sign-in, so login and password stay null.
     */
    constructor(socialModel: SocialModel?) : this() {
        this.socialModel = socialModel
    }
}

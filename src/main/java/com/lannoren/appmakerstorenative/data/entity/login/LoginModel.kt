package com.lannoren.appmakerstorenative.data.entity.login

class LoginModel(var login: String? = null, var password: String? = null) {
    var social: SocialModel? = null

    constructor(social: SocialModel?) : this() {
        this.social = social
    }
}

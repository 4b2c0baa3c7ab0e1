package com.lannoren.appmakerstorenative.data.network.request

import android.content.Context
import com.lannoren.appmakerstorenative.data.entity.Captcha
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

/** A new captcha: its picture's address and the key its answer is checked by. */
class CaptchaRequest(context: Context?) : BaseRetrofitRequest<Captcha>() {
    /**
     * The captcha is tied to the current session token, which may still be null.
     */
    override fun loadDataFromNetwork(): Captcha? = service?.getCaptcha(SessionToken.getSessionToken())
}

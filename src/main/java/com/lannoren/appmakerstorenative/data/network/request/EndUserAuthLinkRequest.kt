package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** Links the social account to the signed-in user, or (link false) unlinks the provider's account. */
class EndUserAuthLinkRequest(private val socialModel: SocialModel, private val link: Boolean) : BaseRetrofitRequest<SocialModel>() {
    override fun loadDataFromNetwork(): SocialModel? {
        // Without a provider nothing is sent and the null result reaches the listener as a
        // success.
        val provider = socialModel.provider ?: return null
        // Unlinking sends only the provider; the rest of socialModel is not sent.
        return if (link) service?.linkEndUserAuthentication(provider, socialModel) else service?.unlinkEndUserAuthentication(provider)
    }
}

package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** Asks the owner of a protected app to let this e-mail register. */
class RequestAccessToAppRequest(private val model: RequestAccessModel) : BaseRetrofitRequest<ErrorResponse>() {
    /**
     * The answer is parsed as an ErrorResponse; null when no api was set.
     */
    override fun loadDataFromNetwork(): ErrorResponse? = service?.requestAccess(model)
}

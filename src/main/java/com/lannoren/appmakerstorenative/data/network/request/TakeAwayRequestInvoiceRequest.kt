/*
 * Asks the server for an invoice for a gadget's cart, which is identified by the stored session
 * token; the answer is typed ErrorResponse.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

class TakeAwayRequestInvoiceRequest(private val gadgetId: Long) : BaseRetrofitRequest<ErrorResponse>() {
    override fun loadDataFromNetwork(): ErrorResponse? = service?.takeAwayRequestInvoice(gadgetId, SessionToken.getSessionToken())
}

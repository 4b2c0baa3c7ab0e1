/*
 * Calls the points purchase endpoint for a gadget with the stored cart session token and returns
 * the ErrorResponse-typed answer; the activity argument is not kept.
 */
package com.lannoren.appmakerstorenative.data.network.request

import android.app.Activity
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken

class TakeAwayPointsPurchaseRequest(context: Activity?, private val gadgetId: Long) : BaseRetrofitRequest<ErrorResponse>() {
    override fun loadDataFromNetwork(): ErrorResponse? = service?.takeAwayPointsPurchase(gadgetId, SessionToken.getSessionToken())
}

package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** The signed-in user's orders of a period ("week", "month", "year" or "all"). */
class TakeAwayOrderHistoryRequest(private val period: String) : BaseRetrofitRequest<TakeAwayOrdersResponse>() {
    /**
     * The period string is passed through as given, without checking.
     */
    override fun loadDataFromNetwork(): TakeAwayOrdersResponse? = service?.getOrderHistory(period)
}

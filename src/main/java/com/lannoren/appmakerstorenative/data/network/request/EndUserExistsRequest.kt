package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** Whether the signed-in end user still exists: true, false, or null while the phone is unconfirmed. */
class EndUserExistsRequest : BaseRetrofitRequest<Boolean>() {
    override fun loadDataFromNetwork(): Boolean? {
        val answer = service?.isUserExists()?.get("exists")
        // A missing or JSON-null "exists" gives null, not false, so callers tell unknown from
        // gone.
        return if (answer == null || answer.isJsonNull) null else answer.asBoolean
    }
}

/*
 * Maps a thrown failure onto two callbacks. A Retrofit network error, or any throwable without an
 * HTTP response, goes to onNoNetwork; otherwise the status and the parsed error body go to
 * onRequestFailure.
 */
package com.lannoren.appmakerstorenative.data.network

import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import retrofit.RetrofitError

/** Splits a failure into a server answer (status and error body) and no network at all. */
interface ErrorRequestListener<T> : RequestListener<T> {
    fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse)

    fun onNoNetwork()

    override fun onRequestFailure(throwable: Throwable) {
        val error = throwable as? RetrofitError
        val response = error?.response
        if (error?.kind == RetrofitError.Kind.NETWORK || response == null) {
            onNoNetwork()
            return
        }
        // A body that cannot be read as an ErrorResponse falls back to an empty one.
        val body = try {
            error.getBodyAs(ErrorResponse::class.java) as? ErrorResponse
        } catch (e: RuntimeException) {
            null
        }
        onRequestFailure(response.status, body ?: ErrorResponse())
    }
}

/*
 * Receives a request's outcome: a result that may be null, or the thrown error.
 */
package com.lannoren.appmakerstorenative.data.network

interface RequestListener<T> {
    fun onRequestSuccess(result: T?)

    fun onRequestFailure(throwable: Throwable)
}

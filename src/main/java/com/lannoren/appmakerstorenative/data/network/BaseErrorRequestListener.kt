package com.lannoren.appmakerstorenative.data.network

import android.app.Activity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.utils.Toaster

/**
 * Shows the server's error or the lack of network on the activity [activity] gives when the answer arrives
 * (a fragment may build its listener before it is attached), and tells [onRequestFinished] how the request ended.
 */
open class BaseErrorRequestListener<T>(private val activity: () -> Activity?) : ErrorRequestListener<T> {
    /**
     * For callers that already hold their activity; it is fixed from now on.
     */
    constructor(activity: Activity?) : this({ activity })

    override fun onRequestSuccess(result: T?) {
        onRequestFinished(true)
    }

    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
        errorResponse.showMultilineError(activity())
        onRequestFinished(false)
    }

    override fun onNoNetwork() {
        Toaster.showError(activity(), R.string.no_network)
        onRequestFinished(false)
    }

    /**
     * Called once per answer: true on success, false after the error or the no-network notice is
     * shown.
     */
    open fun onRequestFinished(success: Boolean) {}
}

package com.lannoren.appmakerstorenative.data.entity

import android.content.Context
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.Toaster

/** The server's error body: a message, the field errors, and for an unconfirmed phone a token. */
class ErrorResponse {
    var error: Error? = null
    var errors: Map<String, List<String>>? = null
    var token: String? = null

    class Error {
        var message: String? = null
    }

    fun showMultilineError(context: Context?) {
        // The top message comes first, then one line per field error. For example, errors {email:
        // [taken]} gives the line "email: taken".
        val lines = listOfNotNull(error?.message) + (errors?.flatMap { (field, messages) -> messages.map { "$field: $it" } } ?: emptyList())
        // With nothing to show, the generic unknown-error text is shown instead of an empty toast.
        if (lines.isEmpty()) Toaster.showError(context, R.string.error_unknown) else Toaster.showError(context, lines.joinToString("\n"))
    }
}

/*
 * Posts the filled form's field map for a gadget and always returns null; a thrown error still
 * reaches the listener.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** Sends a filled form: fields named field[id]... */
class FormEditorSendRequest(private val gadgetId: Long, private val fields: MutableMap<String, String>) : BaseRetrofitRequest<Void>() {
    override fun loadDataFromNetwork(): Void? {
        service?.formEditorSendRequest(gadgetId, fields)
        return null
    }
}

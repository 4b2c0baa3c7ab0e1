package com.lannoren.appmakerstorenative.data.network.request

import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.gadgets.notificator.model.NotificatorTemplate

/** Logs one send of a template: its channel and, for SMS and e-mail, the recipients' names. */
class CreateNotificatorLogRequest(private val gadgetId: Long, private val recipients: String?, private val subtype: String) :
        BaseRetrofitRequest<NotificatorTemplate>() {
    override fun loadDataFromNetwork(): NotificatorTemplate? {
        val body = JsonObject()
        body.addProperty("subtype", subtype)
        // Body: {"subtype": ..., "recipients": ...}; [recipients] may be null for channels that
        // send to no names.
        body.addProperty("recipients", recipients)
        return service?.createNotificatorLog(gadgetId, body)
    }
}

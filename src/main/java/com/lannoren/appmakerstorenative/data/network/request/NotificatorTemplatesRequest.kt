/*
 * Fetches a gadget's notificator templates, asking for page 1 with 100 per page, so at most that
 * first page comes back.
 */
package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.gadgets.notificator.model.NotificatorTemplate

/** The notificator gadget's templates (first page of 100). */
class NotificatorTemplatesRequest(private val gadgetId: Long) : BaseRetrofitRequest<List<NotificatorTemplate>>() {
    override fun loadDataFromNetwork(): List<NotificatorTemplate>? = service?.getAllNotificatorTemplates(gadgetId, 1, 100)
}

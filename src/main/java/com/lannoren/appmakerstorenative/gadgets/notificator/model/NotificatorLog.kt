package com.lannoren.appmakerstorenative.gadgets.notificator.model

/** One send of a template: the channel ("sms", "email", "whatsapp", "facebook_messenger") and the recipients' names. */
class NotificatorLog {
    var id: Long = 0
    var subtype: String? = null
    var recipients: String? = null
}

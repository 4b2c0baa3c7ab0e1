package com.lannoren.appmakerstorenative.gadgets.notificator.model

/** A message the gadget's owner prepared for users to send to their friends. */
class NotificatorTemplate {
    /**
     * id stays 0 and text stays null until they are assigned.
     */
    var id: Long = 0
    var text: String? = null
}

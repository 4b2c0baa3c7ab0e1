/*
 * Holds a gadget's custom texts in Realm, here the order-submitted message.
 */
package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

open class GadgetTexts : RealmObject() {
    var orderSubmitted: String? = null
}

/*
 * Holds a currency's code as a Realm object, empty until set.
 */
package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

open class Currency : RealmObject() {
    var code: String = ""
}

/*
 * Holds a status name in a plain class kept outside Realm.
 */
package com.lannoren.appmakerstorenative.data.realm

class TakeAwayStatus {
    var name: String? = null
}

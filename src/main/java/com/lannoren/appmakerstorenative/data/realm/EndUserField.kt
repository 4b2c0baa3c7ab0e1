package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

/** A profile field the app asks its users for, by key ("name", "referral_link", ...). */
open class EndUserField : RealmObject() {
    var key: String? = null
}

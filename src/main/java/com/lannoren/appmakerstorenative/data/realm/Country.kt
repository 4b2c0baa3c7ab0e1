package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject

open class Country : RealmObject() {
    var id: Long = 0
    var iso2: String? = null
    var phoneCode: String? = null

    class CountryList : ArrayList<Country>()
}

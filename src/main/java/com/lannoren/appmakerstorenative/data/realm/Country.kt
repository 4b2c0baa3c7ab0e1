/*
 * A realm country keyed by id, so storing a fresh list with copyToRealmOrUpdate updates existing
 * rows instead of adding duplicates.
 */
package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Country : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var title: String? = null
    var iso2: String? = null
    var phoneCode: String? = null

    class CountryList : ArrayList<Country>()
}

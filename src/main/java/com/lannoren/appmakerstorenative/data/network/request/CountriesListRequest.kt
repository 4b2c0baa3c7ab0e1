package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.realm.Country
import io.realm.Realm

/** The countries with their phone codes, stored for the phone code and country pickers. */
class CountriesListRequest : BaseRetrofitRequest<Country.CountryList>() {
    /**
     * Upserts by id: stored countries are overwritten, and ones the server no longer sends stay.
     */
    override fun loadDataFromNetwork(): Country.CountryList? = service?.getCountryItems()?.also { countries ->
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { r -> countries.forEach { r.copyToRealmOrUpdate(it) } } }
    }
}

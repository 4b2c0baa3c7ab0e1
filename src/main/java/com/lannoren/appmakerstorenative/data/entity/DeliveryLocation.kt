package com.lannoren.appmakerstorenative.data.entity

class DeliveryLocation {
    var id: Long = 0
    var title: String? = null
    var address: String? = null
    var city: String? = null
    var region: String? = null
    var zipcode: String? = null
    var country: String? = null
    var phone: String? = null
    var companyNumber: String? = null

    class DeliveryLocationList : ArrayList<DeliveryLocation>()
}

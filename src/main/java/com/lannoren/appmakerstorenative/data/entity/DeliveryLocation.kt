/*
 * Models a user's delivery address that Android can pass in a Parcel and that sorts by title. The
 * private parcel constructor reads the fields in exactly the order writeToParcel writes them: id
 * first, then eight strings, then the custom field list. The CREATOR companion hands each parcel
 * to that constructor.
 */
package com.lannoren.appmakerstorenative.data.entity

import android.os.Parcel
import android.os.Parcelable
import com.lannoren.appmakerstorenative.data.realm.DeliveryCustomField

/** A delivery address of the user; lists sort by title. */
class DeliveryLocation() : Parcelable, Comparable<DeliveryLocation> {
    var id: Long = 0
    var title: String? = null
    var address: String? = null
    var city: String? = null
    var region: String? = null
    var zipcode: String? = null
    var country: String? = null
    var phone: String? = null
    var companyNumber: String? = null
    var customFields: List<DeliveryCustomField>? = null

    /**
     * Each read must match a write in writeToParcel, because reordering one side shifts every
     * later field.
     */
    private constructor(parcel: Parcel) : this() {
        id = parcel.readLong()
        title = parcel.readString()
        address = parcel.readString()
        city = parcel.readString()
        region = parcel.readString()
        zipcode = parcel.readString()
        country = parcel.readString()
        phone = parcel.readString()
        companyNumber = parcel.readString()
        customFields = parcel.createTypedArrayList(DeliveryCustomField.CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        for (value in listOf(title, address, city, region, zipcode, country, phone, companyNumber)) parcel.writeString(value)
        parcel.writeTypedList(customFields)
    }

    override fun describeContents() = 0

    /**
     * Compares lowercased titles, with nulls first, then ids. For example, "home" (id 7) and
     * "Home" (id 3) tie on title, so id 3 sorts first.
     */
    override fun compareTo(other: DeliveryLocation): Int =
            compareValuesBy(this, other, { it.title?.lowercase() }, { it.id })

    class DeliveryLocationList : ArrayList<DeliveryLocation>()

    companion object CREATOR : Parcelable.Creator<DeliveryLocation> {
        override fun createFromParcel(parcel: Parcel) = DeliveryLocation(parcel)

        override fun newArray(size: Int) = arrayOfNulls<DeliveryLocation>(size)
    }
}

/*
 * Keeps a shop's delivery field in Realm and lets it travel as a Parcelable, for instance in a
 * Bundle. writeToParcel and createFromParcel must keep the same order of id, title, value and
 * flag, or fields are read into the wrong slots.
 */
package com.lannoren.appmakerstorenative.data.realm

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject

/** A field the shop adds to its delivery addresses (gadget setting), with the value a location holds for it. */
open class DeliveryCustomField : RealmObject(), Parcelable {
    var id: Long = 0
    var title: String = ""
    var value: String? = null
    var isObligatory: Boolean = false

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(title)
        parcel.writeString(value)
        // The flag is written as 1 or 0, and reading treats only 1 as true.
        parcel.writeInt(if (isObligatory) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DeliveryCustomField> {
            override fun createFromParcel(parcel: Parcel) = DeliveryCustomField().apply {
                id = parcel.readLong()
                // title is non-null here, so a null read becomes an empty string.
                title = parcel.readString() ?: ""
                value = parcel.readString()
                isObligatory = parcel.readInt() == 1
            }

            override fun newArray(size: Int) = arrayOfNulls<DeliveryCustomField>(size)
        }
    }
}

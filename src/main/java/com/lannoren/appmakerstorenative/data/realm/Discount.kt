/*
 * Holds a checkout discount as a Realm object that can be parcelled, with a short label form for
 * display.
 */
package com.lannoren.appmakerstorenative.data.realm

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject

/** An extra discount the shop offers at checkout (gadget setting): a percentage off the order. */
open class Discount : RealmObject(), Parcelable {
    var id: Int = 0
    var name: String? = null
    var percent: Float = 0f

    /**
     * For name "Summer" and percent 10.0 this gives "Summer -10.0%". A null name prints as "null".
     */
    override fun toString(): String = "$name -$percent%"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeFloat(percent)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Discount> {
            // Reads in the same order writeToParcel writes: id, name, percent.
            override fun createFromParcel(parcel: Parcel) = Discount().apply {
                id = parcel.readInt()
                name = parcel.readString()
                percent = parcel.readFloat()
            }

            override fun newArray(size: Int) = arrayOfNulls<Discount>(size)
        }
    }
}

package com.lannoren.appmakerstorenative.gadgets.information

import android.os.Parcel
import android.os.Parcelable

/** A tag of the information gadget as the filter dialog offers it, checked or not. */
class InfoTag(val title: String, var isChecked: Boolean = false) : Parcelable {
    /**
     * Write order must match createFromParcel: title, then checked as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(if (isChecked) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<InfoTag> {
        /**
         * A null title reads back as an empty string.
         */
        override fun createFromParcel(source: Parcel) = InfoTag(source.readString() ?: "", source.readInt() == 1)

        override fun newArray(size: Int) = arrayOfNulls<InfoTag>(size)
    }
}

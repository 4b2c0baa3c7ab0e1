/*
 * Shows each SpinnerItem by its toString. Items are Parcelable, written as the id and then the
 * title.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.widget.ArrayAdapter

/** A spinner of titled choices with ids. */
class SpinnerAdapter(context: Context, items: List<SpinnerItem>) : ArrayAdapter<SpinnerAdapter.SpinnerItem>(context, android.R.layout.simple_spinner_item, items) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    class SpinnerItem(val id: Long, val title: String?) : Parcelable {
        /**
         * ArrayAdapter displays toString, so a null title gives a blank row.
         */
        override fun toString(): String = title ?: ""

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeString(title)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SpinnerItem> {
                // Reads in the order writeToParcel wrote: the id first, then the title.
                override fun createFromParcel(source: Parcel) = SpinnerItem(source.readLong(), source.readString())
                override fun newArray(size: Int) = arrayOfNulls<SpinnerItem>(size)
            }
        }
    }
}

package com.lannoren.appmakerstorenative.data.entity.login

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject

/** A social account (provider "facebook", its user id and access token), linked to a user or signing in. */
open class SocialModel(var provider: String? = null, var userId: String? = null, var token: String? = null) : RealmObject(), Parcelable {

    /**
     * Writes provider, userId and token in this order. createFromParcel reads the same three in
     * the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(provider)
        dest.writeString(userId)
        dest.writeString(token)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SocialModel> {
            // Arguments evaluate left to right, so the three reads follow the write order.
            override fun createFromParcel(source: Parcel) = SocialModel(source.readString(), source.readString(), source.readString())

            override fun newArray(size: Int) = arrayOfNulls<SocialModel>(size)
        }
    }
}

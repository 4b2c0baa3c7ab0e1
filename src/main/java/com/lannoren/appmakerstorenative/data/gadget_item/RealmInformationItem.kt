/*
 * Stores categories and articles of an information gadget in Realm and passes them through a
 * Parcel as one JSON string. isCategory tells the kinds apart by the type string, tagsFromList
 * joins the tags for display, and InfoContact rows hang off an item through contacts.
 */
package com.lannoren.appmakerstorenative.data.gadget_item

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.data.realm.RealmString
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** A category or an article ("item") of an information gadget; parcelled as its JSON. */
open class RealmInformationItem : RealmObject(), Parcelable {
    @PrimaryKey
    var id: Long = 0
    var gadgetId: Long = 0
    var type: String? = null
    var parentId: Long = 0
    var categoryId: Long = 0
    var title: String? = null
    var description: String? = null
    var address: String? = null
    var originalPhoto: String? = null
    var largePhoto: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var totalItemsCount: Int = 0
    var isTeamAdding: Boolean = false
    var isTeamEditing: Boolean = false
    var subGadgetIds: RealmList<RealmString>? = null
    var tags: RealmList<RealmString>? = null
    /**
     * Starts empty, unlike the other lists here, which stay null until set.
     */
    var contacts: RealmList<InfoContact> = RealmList()
    var ratings: RealmList<InfoRating>? = null

    /**
     * Uses an exact, case-sensitive match, so any other type, null included, counts as not a
     * category.
     */
    val isCategory: Boolean
        get() = type == "category"

    /**
     * Returns null when there are no tags. A null tag value becomes an empty string, so tags "a",
     * null, "b" give "a, , b".
     */
    val tagsFromList: String?
        get() = tags?.joinToString(", ") { it.value ?: "" }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<RealmInformationItem> {
        /**
         * Reads back the one string writeToParcel wrote and builds a new object from it with Gson.
         */
        override fun createFromParcel(source: Parcel): RealmInformationItem = Gson().fromJson(source.readString(), RealmInformationItem::class.java)

        override fun newArray(size: Int) = arrayOfNulls<RealmInformationItem>(size)
    }
}

/** A contact row of an information item: itemType "email", "phone" or "link". */
open class InfoContact : RealmObject() {
    var label: String? = null
    var value: String? = null
    var itemType: String? = null
}

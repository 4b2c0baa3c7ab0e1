package com.lannoren.appmakerstorenative.data.user_realm

import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.realm.CustomField
import com.lannoren.appmakerstorenative.data.realm.Photo
import com.lannoren.appmakerstorenative.managers.RealmUtils
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The signed-in end user, as the server returns it. */
open class RealmUser : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var token: String? = null
    var login: String? = null
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var phone: String? = null
    var city: String? = null
    var zip: String? = null
    var address: String? = null
    var contactEmail: String? = null
    var refLink: String? = null
    var countryId: Long = 0
    var avatar: Photo? = null
    var isFemale: Boolean? = null
    /** Birthdate, epoch milliseconds; 0 when unknown. */
    var birth: Long = 0
    /** True while the phone waits for its SMS code. */
    var isSmsConfirmation: Boolean = false
    var customFields: RealmList<CustomField> = RealmList()
    var socialModelsList: RealmList<SocialModel> = RealmList()
    var pointDetails: RealmList<PointDetails> = RealmList()

    companion object {
        @JvmStatic
        fun clear() = RealmUtils.getUserRealm().use { realm ->
            realm.executeTransaction { it.where(RealmUser::class.java).findAll().deleteAllFromRealm() }
        }

        /** The stored user, detached, or null when nobody signed in. */
        @JvmStatic
        fun getUser(): RealmUser? = RealmUtils.getUserRealm().use { realm ->
            realm.where(RealmUser::class.java).findFirst()?.let { realm.copyFromRealm(it) }
        }

        /** Keeps the server's answer as the stored user (with its points). */
        @JvmStatic
        fun save(user: RealmUser?) {
            if (user != null) RealmUtils.getUserRealm().use { realm -> realm.executeTransaction { it.copyToRealmOrUpdate(user) } }
        }
    }
}

package com.lannoren.appmakerstorenative.data.realm

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The app's status from the server: its switches, its content and the update stamp of each gadget. */
open class RealmAppStatus : RealmObject() {
    @PrimaryKey
    var id: Long = 1
    var isPoweredByAms: Boolean = false
    var poweredByUrl: String? = null
    var isSearchInAppAvailable: Boolean = false
    var sharingText: String? = null
    var isProtection: Boolean = false
    var paypalClientId: String = ""
    var canRegister: Boolean = false
    var isRenewPasswordBySms: Boolean = false
    var privacyPolicyText: String? = null
    var endUserFields: RealmList<EndUserField> = RealmList()
    var customFields: RealmList<CustomField> = RealmList()
    var appContent: RealmAppContent? = null
    var gadgets: RealmList<GadgetUpdate> = RealmList()

    companion object {
        /** The stored status, or the defaults before the first update. */
        @JvmStatic
        fun getInstance(): RealmAppStatus = Realm.getDefaultInstance().use { realm ->
            realm.where(RealmAppStatus::class.java).findFirst()?.let { realm.copyFromRealm(it) } ?: RealmAppStatus()
        }
    }
}

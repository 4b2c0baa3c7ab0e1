package com.lannoren.appmakerstorenative.data.network.request

import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import io.realm.Realm

/** The app's keys for outside services (Facebook app id, ...), stored as the one copy. */
class AppCredentialsRequest : BaseRetrofitRequest<AppCredentials>() {
    /**
     * A null answer stores nothing.
     */
    override fun loadDataFromNetwork(): AppCredentials? = service?.getAppCredentials()?.also { credentials ->
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                // Old credentials are deleted in the same transaction, so at most one copy is
                // stored.
                it.where(AppCredentials::class.java).findAll().deleteAllFromRealm()
                it.copyToRealm(credentials)
            }
        }
    }
}

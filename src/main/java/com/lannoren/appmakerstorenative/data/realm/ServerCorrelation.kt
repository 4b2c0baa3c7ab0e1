package com.lannoren.appmakerstorenative.data.realm

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** How far the device's clock is ahead of the server's, as last measured. */
open class ServerCorrelation : RealmObject() {
    @PrimaryKey
    var id: Long = 1
    var millis: Long = 0

    companion object {
        /**
         * 0 before any measure, so server time then equals device time.
         */
        @JvmStatic
        fun getInMillis(realm: Realm): Long = realm.where(ServerCorrelation::class.java).findFirst()?.millis ?: 0

        /** Stores the difference to the server time [serverTime] read just now; call inside a transaction. */
        @JvmStatic
        fun save(realm: Realm, serverTime: Long) {
            // Positive when the device runs ahead: device 10,000 and server 9,000 give 1,000. Id 1
            // keeps a single row.
            realm.copyToRealmOrUpdate(ServerCorrelation().also { it.millis = System.currentTimeMillis() - serverTime })
        }
    }
}

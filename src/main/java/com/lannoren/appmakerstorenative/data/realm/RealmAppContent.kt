/*
 * Stores the app's look as a single Realm row. The primary key defaults to 1, so every instance
 * built with the default id addresses the same stored row rather than a new one.
 */
package com.lannoren.appmakerstorenative.data.realm

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/** The app's look: theme, colours ("#RRGGBB"), logo, photo and header banners. */
open class RealmAppContent : RealmObject() {
    @PrimaryKey
    var id: Long = 1
    var title: String? = null
    var mobileTheme: String? = null
    var mainBackgroundColor: String? = null
    var secondaryMainBackgroundColor: String? = null
    var backgroundColor: String? = null
    var secondaryBackgroundColor: String? = null
    var isMainLight: Boolean = false
    var isSharedTAPoints: Boolean = false
    var logo: Photo? = null
    var photo: Photo? = null
    var banners: RealmList<Banner> = RealmList()
}

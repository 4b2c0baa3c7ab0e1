/*
 * Snapshots the first stored RealmAppContent into plain fields. getInstance copies the object out
 * of a realm that it closes at once, so the result stays usable afterwards. Each colour string is
 * parsed to an int, with its own fixed fallback.
 */
package com.lannoren.appmakerstorenative.utils

import android.graphics.Color
import com.lannoren.appmakerstorenative.data.realm.Banner
import com.lannoren.appmakerstorenative.data.realm.Photo
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import io.realm.Realm

/** The stored app content, with its colours as ints; defaults before the first update. */
class AppContentSettings private constructor(content: RealmAppContent) {
    val mobileTheme: String? = content.mobileTheme
    val mainBackgroundColor = color(content.mainBackgroundColor, Color.DKGRAY)
    val secondaryMainBackgroundColor = color(content.secondaryMainBackgroundColor, Color.GRAY)
    val backgroundColor = color(content.backgroundColor, Color.WHITE)
    val secondaryBackgroundColor = color(content.secondaryBackgroundColor, Color.LTGRAY)
    val isMainLight = content.isMainLight
    val isSharedTAPoints = content.isSharedTAPoints
    val logo: Photo? = content.logo
    val photo: Photo? = content.photo
    val banners: List<Banner> = content.banners

    /**
     * Null, empty or unparseable values fall back: "#FF0000" and "red" parse, while "abc" gives
     * the default.
     */
    private fun color(value: String?, default: Int) = try {
        if (value.isNullOrEmpty()) default else Color.parseColor(value)
    } catch (e: IllegalArgumentException) {
        default
    }

    companion object {
        /**
         * With no content stored yet, a fresh RealmAppContent supplies the values.
         */
        @JvmStatic
        fun getInstance(): AppContentSettings = Realm.getDefaultInstance().use { realm ->
            AppContentSettings(realm.where(RealmAppContent::class.java).findFirst()?.let { realm.copyFromRealm(it) } ?: RealmAppContent())
        }
    }
}

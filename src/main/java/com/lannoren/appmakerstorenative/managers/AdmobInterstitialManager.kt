package com.lannoren.appmakerstorenative.managers

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import io.realm.Realm

/**
 * Stand-in for the interstitial ads: ad services are not rebuilt here, so no ad is ever shown and
 * each action runs at once.
 */
class AdmobInterstitialManager {
    fun restoreState(savedInstanceState: Bundle?) {}

    fun saveState(outState: Bundle) {}

    fun adjustAdmob(realm: Realm, activity: FragmentActivity) {}

    /**
     * Runs the action at once on the calling thread, and no ad comes first.
     */
    fun showAdAndExecuteUnit(unit: () -> Unit) = unit()
}

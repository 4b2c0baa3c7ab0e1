package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus

/** On the first run, the user accepts the privacy policy before going on; declining closes the app. */
object PrivacyPolicyVerifier {
    private const val PREFS = "privacy_policy"
    private const val ACCEPTED = "accepted"

    private fun isAccepted(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ACCEPTED, false)

    /** The privacy policy the server sends, or the app's own text before the first status. */
    fun text(context: Context): String = RealmAppStatus.getInstance().privacyPolicyText?.takeIf { it.isNotBlank() } ?: context.getString(R.string.privacy_policy_text)

    @JvmStatic
    fun verify(activity: FragmentActivity): AlertDialog? {
        // Once accepted, no dialog shows and null is returned.
        if (isAccepted(activity)) return null
        return AlertDialog.Builder(activity)
                .setTitle(R.string.privacy_policy)
                .setMessage(text(activity))
                .setCancelable(false)
                .setPositiveButton(R.string.accept) { _, _ ->
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ACCEPTED, true).apply()
                }
                .setNegativeButton(R.string.decline) { _, _ -> activity.finish() }
                .show()
    }
}

/*
 * Shows the policy text from PrivacyPolicyVerifier in a titled alert dialog whose OK button only
 * dismisses it.
 */
package com.lannoren.appmakerstorenative.fragments.privacy_policy

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.PrivacyPolicyVerifier

/** The privacy policy the server sends (the app's own text before the first status), from the home menu. */
class PrivacyPolicyFragment : DialogFragment() {
    /**
     * activity!! means the dialog can only be built while attached, and the text is read again
     * each time the dialog is created.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(activity!!)
            .setTitle(R.string.privacy_policy)
            .setMessage(PrivacyPolicyVerifier.text(activity!!))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        const val TAG = "PrivacyPolicy"

        // JvmStatic lets Java call this on the class, and TAG names the dialog inside the fragment
        // manager.
        @JvmStatic
        fun showStartDialog(activity: FragmentActivity) = PrivacyPolicyFragment().show(activity.supportFragmentManager, TAG)
    }
}

/*
 * Lets the user pick a country's phone code from the countries stored in Realm. The screen is a
 * bare ListView built in code. Tapping a row sets RESULT_OK with that country's phone code under
 * ARG_PHONE_CODE and finishes the host activity. startInActivityForResult opens the screen in a
 * ThemedActivity with REQUEST_CODE, so the caller reads the code in onActivityResult.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.adapters.LoginCountriesSpinnerAdapter
import com.lannoren.appmakerstorenative.data.realm.Country
import java.util.Locale

/** Lists the stored countries; the one tapped ends the activity with its phone code. */
class PhoneCodeChooserFragment : BaseAppFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val countries = realm.where(Country::class.java).findAll()
        return ListView(activity).apply {
            adapter = LoginCountriesSpinnerAdapter(activity, countries)
            setOnItemClickListener { _, _, position, _ ->
                activity?.setResult(Activity.RESULT_OK, Intent().putExtra(ARG_PHONE_CODE, countries[position]?.phoneCode))
                activity?.finish()
            }
        }
    }

    companion object {
        const val ARG_PHONE_CODE = "arg_phone_code"
        const val REQUEST_CODE = 12

        /** The SIM's or the network's country, else the locale's. */
        fun getDeviceCountryIso(context: Context): String? {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // Blank values fall through: an empty SIM country tries the network's, and an empty
            // network country falls back to the default locale's country, which may itself be
            // empty.
            return telephony?.simCountryIso.takeUnless { it.isNullOrEmpty() }
                    ?: telephony?.networkCountryIso.takeUnless { it.isNullOrEmpty() }
                    ?: Locale.getDefault().country
        }

        fun startInActivityForResult(fragment: Fragment) {
            // activity!! throws if the fragment is detached when this is called.
            fragment.startActivityForResult(ThemedActivity.getStartIntent(fragment.activity!!,
                    PhoneCodeChooserFragment::class.java.name, null), REQUEST_CODE)
        }
    }
}

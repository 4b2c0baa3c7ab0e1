/*
 * Shows the sign-in form of the login screen and passes the entered credentials to a parent
 * LoginFragment. onViewCreated wires the clicks, then sets up the registration-request button, the
 * validator, an async country query, the email or phone mode and the remember-me box. The country
 * query's listener fills in the phone code for the device's country, and the chooser screen can
 * replace it through onActivityResult. In phone mode that code is put in front of the typed login
 * before loginStart runs. The forgot-password action is also passed up to the parent.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.EndUserField
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedCheckBox
import com.lannoren.appmakerstorenative.view.ThemedEditText
import io.realm.Case
import io.realm.RealmResults

class LoginSignInFragment : BaseAppFragment(), View.OnClickListener {

    private var mCountriesResults: RealmResults<Country>? = null
    /**
     * Phone code put in front of the login in phone mode. It is null until it is set from the
     * device country or from the chooser.
     */
    private var mCurrentPhoneCode: String? = null
    private var mFormValidator: METMassValidator? = null
    /**
     * True for phone-number login and false for email or name login. checkAvailableLoginTypes sets
     * it, and toggleLoginType flips it.
     */
    private var mIsPhoneLogin = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_login_sign_in, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        view!!.findViewById<ThemedButton>(R.id.btnForgotPassword).setOnClickListener(this)
        view!!.findViewById<ThemedButton>(R.id.btnLogin).setOnClickListener(this)
        view!!.findViewById<ThemedButton>(R.id.btnLoginType).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tvPhoneCode).setOnClickListener(this)

        initRequestRegistrationOption()
        initFormValidator()
        initCountries()
        checkAvailableLoginTypes()
        initRememberMeOption()

        // The keyboard's Done action on the password field logs in the same way as the login
        // button. Returning true marks the action as handled; other actions are left to the
        // default handling.
        view!!.findViewById<ThemedEditText>(R.id.etPassword)
                .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                        return if (actionId == EditorInfo.IME_ACTION_DONE) {
                            login()
                            true
                        } else false
                    }
                })
    }

    /**
     * Made visible only when CustomAppVerifier.isWeGou() returns false. login reads the box's
     * checked state in either case.
     */
    private fun initRememberMeOption() {
        if (!CustomAppVerifier.isWeGou()) {
            view!!.findViewById<ThemedCheckBox>(R.id.chbRememberMe).visibility = View.VISIBLE
        }
    }

    private fun initRequestRegistrationOption() {
        val realmAppStatus = RealmAppStatus.getInstance()
        // The button appears only when registration is not allowed and protection is on, so the
        // user must ask for access instead.
        if (!realmAppStatus.canRegister && realmAppStatus.isProtection) {
            view!!.findViewById<ThemedButton>(R.id.btnRequestRegistration).run {
                visibility = View.VISIBLE
                setOnClickListener(this@LoginSignInFragment)
            }
        }
    }

    /**
     * One empty-field validator covers both login and password. It is built once per view and
     * checked in login.
     */
    private fun initFormValidator() {
        mFormValidator = METMassValidator().apply {
            val emptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
            add(view!!.findViewById(R.id.etLogin), emptyValidator)
            add(view!!.findViewById(R.id.etPassword), emptyValidator)
        }
    }

    /**
     * Counts the EndUserField rows keyed "email" and "phone". Phone mode is the default whenever a
     * phone field exists, and the toggle stays only when both exist. Email only gives email mode
     * with no toggle, phone only gives phone mode with no toggle, and both give phone mode with
     * the toggle.
     */
    private fun checkAvailableLoginTypes() {
        val emailLoginTypeCount = realm.where(EndUserField::class.java)
                .equalTo("key", "email").count()
        mIsPhoneLogin = realm.where(EndUserField::class.java)
                .equalTo("key", "phone").count() > 0

        if (!(emailLoginTypeCount > 0 && mIsPhoneLogin)) {
            view!!.findViewById<ThemedButton>(R.id.btnLoginType).visibility = View.GONE
        }

        initLoginType()
    }

    /**
     * Looks up the device's ISO country code in the stored countries, ignoring case. When the
     * match has a phone code, that code becomes current and is shown. With no device code or no
     * match, the current code stays as it was.
     */
    private fun initCurrentPhoneCode() {
        val deviceCountryIso = PhoneCodeChooserFragment.getDeviceCountryIso(activity!!)
        if (!TextUtils.isEmpty(deviceCountryIso)) {
            val country = realm.where(Country::class.java).equalTo("iso2",
                    deviceCountryIso, Case.INSENSITIVE).findFirst()
            if (country != null) {
                mCurrentPhoneCode = country.phoneCode
                if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                    view!!.findViewById<TextView>(R.id.tvPhoneCode).text = mCurrentPhoneCode
                }
            }
        }
    }

    /**
     * The listener fires when the async results arrive and on every later change. Each time, it
     * resets the code to the device country's code, replacing one picked in the chooser.
     */
    private fun initCountries() {
        mCountriesResults = realm.where(Country::class.java).findAllAsync()
        mCountriesResults?.addChangeListener {
            initCurrentPhoneCode()
        }
    }

    private fun showForgotPasswordDialog() {
        if (parentFragment is LoginFragment) {
            (parentFragment as LoginFragment).showForgotPasswordDialog()
        }
    }

    /**
     * Does nothing until the validator passes. In phone mode with a code set, the code is joined
     * with no separator: code "44" and typed "123456" give "44123456". Without a LoginFragment
     * parent, nothing is sent.
     */
    private fun login() {
        if (mFormValidator != null && mFormValidator!!.validate()) {
            KeyboardUtil.hide(view)

            var login = ""
            if (mIsPhoneLogin && mCurrentPhoneCode != null) {
                login += mCurrentPhoneCode!!
            }

            login += view!!.findViewById<ThemedEditText>(R.id.etLogin).text.toString()
            val password = view!!.findViewById<ThemedEditText>(R.id.etPassword).text.toString()

            val loginModel = LoginModel(login, password)
            if (parentFragment is LoginFragment) {
                (parentFragment as LoginFragment).loginStart(loginModel, view!!.findViewById<ThemedCheckBox>(R.id.chbRememberMe).isChecked)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnForgotPassword -> showForgotPasswordDialog()
            R.id.btnLogin -> login()
            R.id.btnRequestRegistration -> requestAccessToApp()
            R.id.btnLoginType -> toggleLoginType()
            R.id.tvPhoneCode -> PhoneCodeChooserFragment.startInActivityForResult(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 12 is the request code used when opening the phone code chooser
        if (resultCode == Activity.RESULT_OK && requestCode == PhoneCodeChooserFragment.REQUEST_CODE) {
            // The chooser's code replaces the current one. A missing or empty extra shows the
            // generic code label instead.
            mCurrentPhoneCode = data?.getStringExtra(PhoneCodeChooserFragment.ARG_PHONE_CODE)
            if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                view!!.findViewById<TextView>(R.id.tvPhoneCode).text = mCurrentPhoneCode
            } else {
                view!!.findViewById<TextView>(R.id.tvPhoneCode).setText(R.string.code)
            }
        }
    }

    private fun toggleLoginType() {
        mIsPhoneLogin = !mIsPhoneLogin
        initLoginType()
    }

    /**
     * Applies the current mode to the form. The code label shows only in phone mode, and the login
     * field is cleared so text typed for one mode is not kept. Its keyboard becomes phone or email
     * text, and the toggle names the other mode.
     */
    private fun initLoginType() {
        view!!.findViewById<TextView>(R.id.tvPhoneCode).visibility = if (mIsPhoneLogin) View.VISIBLE else View.GONE
        view!!.findViewById<ThemedEditText>(R.id.etLogin).setText(null)
        view!!.findViewById<ThemedEditText>(R.id.etLogin).inputType = if (mIsPhoneLogin)
            InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        view!!.findViewById<ThemedEditText>(R.id.etLogin).setHint(if (mIsPhoneLogin) R.string.phone else R.string.login)
        view!!.findViewById<ThemedButton>(R.id.btnLoginType)
                .setText(if (mIsPhoneLogin) R.string.login_with_emal_name else R.string.login_with_phone_number)
    }

    private fun requestAccessToApp() {
        val dialog = LoginRequestAccessFragment()
        dialog.show(fragmentManager!!, LoginRequestAccessFragment::class.java.simpleName)
    }

    override fun onDestroyView() {
        // The async results live on past the view; dropping listeners with the view stops
        // callbacks into a view that is gone. onViewCreated listens to new results.
        mCountriesResults?.removeAllChangeListeners()
        super.onDestroyView()
    }

    companion object {

        private const val FRAGMENT = "fragment"
        private const val BUNDLE = "bundle"

        /**
         * Stores the name and bundle of the fragment to open after login in the arguments under
         * FRAGMENT and BUNDLE; either may be null.
         */
        fun newInstance(fragmentNameAfterLogin: String?, fragmentBundleAfterLogin: Bundle?): LoginSignInFragment {
            val args = Bundle().apply {
                putBundle(BUNDLE, fragmentBundleAfterLogin)
                putString(FRAGMENT, fragmentNameAfterLogin)
            }
            return LoginSignInFragment().apply { arguments = args }
        }
    }
}

/*
 * Runs the customer login screen. A two-button radio group swaps a child container between sign-in
 * and sign-up fragments, while a Facebook button and a phone-based password restore build login
 * models for the same request. Every login goes through loginStart, and its
 * LoginUserRequestListener stores the returned token and then calls login(). login() puts the
 * fragment class named in the arguments into the parent container and tells a LoginListener host.
 * A 422 reply carrying a token leads to phone confirmation, whose OK result also reaches login().
 * A 400 reply after a Facebook login switches to sign-up when registration is allowed.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.MainActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.AppCredentialsRequest
import com.lannoren.appmakerstorenative.data.network.request.CountriesListRequest
import com.lannoren.appmakerstorenative.data.network.request.EndUserLoginRequest
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.managers.FacebookManager
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.AppThemeUtils
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker

class LoginFragment : BaseAppFragment(), View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Created in onCreate, so it is set before any view callback runs. onActivityResult hands
     * every result to it so the Facebook flow can finish.
     */
    private var mFacebookManager: FacebookManager? = null
    /**
     * Set only by a Facebook login and held only in memory. The 400 handler uses it to tell a
     * social login from a password login, and it is passed to the sign-up fragment when that
     * fragment is opened.
     */
    private var mSocialModel: SocialModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFacebookManager = FacebookManager(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        ActionBarUtils.show(activity, false)
        view!!.findViewById<Button>(R.id.btnFBLogin).setOnClickListener(this)

        val rbNewCustomer = view!!.findViewById<RadioButton>(R.id.rbNewCustomer)
        initRadioButton(rbNewCustomer, true)

        val rbReturningCustomer = view!!.findViewById<RadioButton>(R.id.rbReturningCustomer)
        initRadioButton(rbReturningCustomer, false)

        // Only on first creation is Returning customer checked and the sign-in child opened. The
        // checked-change listener is not attached until onViewStateRestored, so checking the
        // button here does not call onCheckedChanged, and the child must be opened explicitly.
        if (savedInstanceState == null) {
            val btnReturningCustomer = view!!.findViewById<RadioButton>(R.id.rbReturningCustomer)
            btnReturningCustomer.isChecked = true
            openSignInFragment()
        }

        val status = RealmAppStatus.getInstance()
        // With registration closed and protection on, the customer-type group is hidden and the
        // Facebook availability check is skipped.
        if (!status.canRegister && status.isProtection) {
            val radioGroup = view!!.findViewById<RadioGroup>(R.id.rgCustomerType)
            radioGroup.visibility = View.GONE
        } else {
            checkFBContainerVisibility()
        }

        fetchCountries()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Attached after the framework has restored the checked radio button, so restoring state
        // does not replace the child fragment a second time.
        view!!.findViewById<RadioGroup>(R.id.rgCustomerType).setOnCheckedChangeListener(this)
    }

    private fun fetchCountries() {
        spiceManager.execute(CountriesListRequest(), object : RequestListener<Any?> {
            override fun onRequestSuccess(result: Any?) {
            }

            override fun onRequestFailure(throwable: Throwable) {
            }
        })
    }

    /**
     * The SMS restore screen needs both the app-status flag and CustomAppVerifier.isWeGou(). It is
     * started with request code 51, which onActivityResult matches. Otherwise the email restore
     * dialog is shown under the LOGIN tag.
     */
    fun showForgotPasswordDialog() {
        val status = RealmAppStatus.getInstance()
        if (status.isRenewPasswordBySms && CustomAppVerifier.isWeGou()) {
            RestorePasswordByPhoneFragment.startInActivityForResult(this, 51)
        } else {
            val dialogFragment = RestorePasswordByEmailFragment.newInstance()
            dialogFragment.show(fragmentManager!!, LOGIN)
        }
    }

    private fun initRadioButton(radioButton: RadioButton, isLeftButton: Boolean) {
        val contentSettings = AppContentSettings.getInstance()
        val cornerRadius = resources.getDimension(R.dimen.rounded_button_corner)
        // RoundRectShape takes 8 radii, an x/y pair per corner in this order: top-left, top-right,
        // bottom-right, bottom-left. For the left button that is (cornerRadius, cornerRadius) on top-left and
        // bottom-left, and 0 elsewhere.
        val radii = if (isLeftButton) floatArrayOf(cornerRadius, cornerRadius, 0f, 0f, 0f, 0f, cornerRadius, cornerRadius) else
            floatArrayOf(0f, 0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f)
        val roundRectShape = RoundRectShape(radii, null, null)
        // When hosted by MainActivity the main palette is used, otherwise the secondary one. The
        // same flag chooses the inverse text color at the end.
        val isMainApp = activity is MainActivity
        val bgColor = if (isMainApp) contentSettings.mainBackgroundColor else contentSettings.backgroundColor
        val borderColor = if (isMainApp) contentSettings.secondaryMainBackgroundColor else contentSettings.secondaryBackgroundColor

        val strokeDrawable = ShapeDrawable(roundRectShape)
        strokeDrawable.paint.color = borderColor
        val drawable = ShapeDrawable(roundRectShape)
        drawable.paint.color = bgColor
        val pressDrawable = ShapeDrawable(roundRectShape)
        pressDrawable.paint.color = borderColor

        val padding = resources.getDimensionPixelSize(R.dimen.one_dp)
        // The stroke shape fills the whole bounds and the fill shape is inset by one_dp on every
        // side, leaving a one-dp band of borderColor as a border. In the pressed variant the inner
        // fill is borderColor too, so the button looks solid.
        val layerDrawable = LayerDrawable(arrayOf<Drawable>(strokeDrawable, InsetDrawable(drawable, padding)))
        val pressLayerDrawable = LayerDrawable(arrayOf<Drawable>(strokeDrawable, InsetDrawable(pressDrawable, padding)))

        val stateDrawable = StateListDrawable()
        // StateListDrawable uses the first entry that matches, so the empty state set must come
        // last as the fallback. Both pressed and checked buttons get the solid layer.
        stateDrawable.addState(intArrayOf(android.R.attr.state_pressed), pressLayerDrawable)
        stateDrawable.addState(intArrayOf(android.R.attr.state_checked), pressLayerDrawable)
        stateDrawable.addState(intArrayOf(), layerDrawable)

        radioButton.background = stateDrawable

        val smallMargin = resources.getDimensionPixelSize(R.dimen.default_margin_small)
        val mediumMargin = resources.getDimensionPixelSize(R.dimen.default_margin_medium)
        radioButton.setPadding(smallMargin, mediumMargin, smallMargin, mediumMargin)
        radioButton.setTextColor(AppThemeUtils.getInverseTextColor(isMainApp))
    }

    private fun checkFBContainerVisibility() {
        // With an app id already active the button is shown at once. Otherwise the app credentials
        // are requested, the manager is initialised again and the id is checked once more. On
        // failure the button keeps its layout visibility.
        if (mFacebookManager != null && mFacebookManager!!.hasActiveAppId()) {
            val facebookLoginButton = view!!.findViewById<Button>(R.id.btnFBLogin)
            facebookLoginButton.visibility = View.VISIBLE
        } else {
            spiceManager.execute(AppCredentialsRequest(), object : RequestListener<AppCredentials> {
                override fun onRequestSuccess(appCredentials: AppCredentials?) {
                    // The response may arrive after the fragment's view is gone or the fragment is
                    // detached, so the button is only touched while both are there.
                    if (view?.findViewById<Button>(R.id.btnFBLogin) != null && isAdded) {
                        mFacebookManager?.init()
                        if (mFacebookManager != null && mFacebookManager!!.hasActiveAppId()) {
                            val facebookLoginButton = view!!.findViewById<Button>(R.id.btnFBLogin)
                            facebookLoginButton.visibility = View.VISIBLE
                        }
                    }
                }

                override fun onRequestFailure(throwable: Throwable) {
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded before the result code is checked, so the Facebook manager receives its
        // results whatever their code.
        mFacebookManager?.deliverActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is acted on. Code 51 comes from the SMS restore in
        // showForgotPasswordDialog. PhoneConfirmFragment.REQUEST_CODE comes from the 422 branch of
        // the login listener, after which login() goes on with the token saved there.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    51 -> processRestorePasswordByPhoneResult(data)
                    PhoneConfirmFragment.REQUEST_CODE -> login()
                }
            }
        }
    }

    /**
     * The restore screen returns the phone and new password as extras, and they are logged in at
     * once with remember set. A null intent does nothing.
     */
    private fun processRestorePasswordByPhoneResult(data: Intent?) {
        if (data != null) {
            val phone = data.getStringExtra("extra_phone")
            val password = data.getStringExtra("extra_password")
            val loginModel = LoginModel(phone, password)
            loginStart(loginModel, true)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnFBLogin -> {
                loginWithFacebook()
            }
        }
    }

    private fun loginWithFacebook() {
        // With a current token the login starts right away. Otherwise a tracker waits for the SDK
        // to report a token, logs in once with it and stops tracking, so later token changes start
        // no further logins. A null new token is ignored.
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null)
            loginWithFacebook(accessToken)
        else
            mFacebookManager?.startTracking(this, object : AccessTokenTracker() {
                override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
                    if (currentAccessToken != null) {
                        loginWithFacebook(currentAccessToken)
                        stopTracking()
                    }
                }
            })
    }

    private fun loginWithFacebook(accessToken: AccessToken) {
        Log.d("FacebookManager", "onCurrentAccessTokenChanged: ${accessToken.token}")

        // Kept in mSocialModel so a 400 reply can hand the same Facebook identity to the sign-up
        // fragment.
        mSocialModel = SocialModel("facebook", accessToken.userId, accessToken.token)

        val loginModel = LoginModel(mSocialModel)
        loginStart(loginModel, true)
    }

    /**
     * Does nothing while detached, because the request is built from the activity. The progress
     * shown here is stopped by the listener in onRequestFinished and onRequestFailure.
     */
    fun loginStart(loginModel: LoginModel, rememberUser: Boolean) {
        if (activity != null) {
            startProgress()
            spiceManager.execute(EndUserLoginRequest(activity!!, loginModel), LoginUserRequestListener(rememberUser))
        }
    }

    /**
     * Each change replaces the child in flContainer, so switching back and forth creates a new
     * child every time.
     */
    override fun onCheckedChanged(group: RadioGroup, @IdRes checkedId: Int) {
        when (checkedId) {
            R.id.rbNewCustomer -> openSignUpFragment()
            R.id.rbReturningCustomer -> openSignInFragment()
        }
    }

    private fun openSignInFragment() {
        val args = arguments
        val fragmentNameAfterLogin = args?.getString(FRAGMENT)
        val bundleAfterLogin = args?.getBundle(BUNDLE)
        openChildFragment(LoginSignInFragment.newInstance(fragmentNameAfterLogin, bundleAfterLogin))
    }

    private fun openSignUpFragment() {
        val arguments = arguments
        val fragmentNameAfterLogin = arguments?.getString(FRAGMENT)
        val bundleAfterLogin = arguments?.getBundle(BUNDLE)
        openChildFragment(LoginSignUpFragment.newInstance(fragmentNameAfterLogin, bundleAfterLogin, mSocialModel))
    }

    /**
     * replace removes the current child and adds no back-stack entry, so Back does not return to
     * the previous tab.
     */
    private fun openChildFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction()
                .replace(R.id.flContainer, fragment)
                .commit()
    }

    /**
     * Runs after a successful login or a confirmed phone. When a class name was passed in, that
     * class is created with the saved bundle and replaces the content of R.id.container in the
     * parent manager. The LoginListener callback runs whether or not a target was given.
     */
    private fun login() {
        val activity = activity
        if (activity != null) {
            val args = arguments
            val bundle = args?.getBundle(BUNDLE)
            val fragmentAfterLogin = args?.getString(FRAGMENT)
            if (fragmentAfterLogin != null) {
                fragmentManager!!.beginTransaction()
                        .replace(R.id.container, Fragment.instantiate(activity, fragmentAfterLogin, bundle))
                        .commit()
            }
            if (activity is LoginListener) {
                activity.onLoginSuccess()
            }
        }
    }

    /**
     * An inner class, so it can reach view, isAdded, mSocialModel and login(). The remember flag
     * chooses between saving the token and only setting it as the static token.
     */
    private inner class LoginUserRequestListener(private val mRememberUser: Boolean) : BaseErrorRequestListener<RealmUser>(activity) {

        override fun onRequestFinished(success: Boolean) {
            stopProgress(false)
        }

        override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
            stopProgress(false)

            // Skipped once detached, because every branch uses the view or the activity, or starts
            // another screen.
            if (isAdded) {
                // A 422 reply with a non-empty token means the account needs phone confirmation:
                // the token is saved first, then the confirmation screen is started for a result.
                if (statusCode == 422 && !TextUtils.isEmpty(errorResponse.token)) {
                    UserToken.saveUserToken(errorResponse.token)
                    PhoneConfirmFragment.startInActivityForResult(this@LoginFragment)
                } else if (RESPONSE_CODE_BAD_REQUEST == statusCode) {
                    // A 400 after a Facebook login with registration open moves the user to
                    // sign-up. If New customer is already checked, checking it again would not
                    // call onCheckedChanged, so sign-up is opened directly. Otherwise check()
                    // calls the listener, which opens it. Every other 400 shows the
                    // incorrect-password toast.
                    if (mSocialModel != null) {
                        val status: RealmAppStatus = RealmAppStatus.getInstance()
                        if (status.canRegister) {
                            val customerType: RadioGroup = view!!.findViewById(R.id.rgCustomerType)
                            val customerTypeId: Int = customerType.checkedRadioButtonId
                            if (customerTypeId == R.id.rbNewCustomer) {
                                openSignUpFragment()
                            } else {
                                val radioGroup: RadioGroup = view!!.findViewById(R.id.rgCustomerType)
                                radioGroup.check(R.id.rbNewCustomer)
                            }
                            return
                        }
                    }
                    Toaster.showShort(activity, R.string.login_password_is_incorrect)
                } else {
                    // Any other status code goes to the base listener's default error handling.
                    super.onRequestFailure(statusCode, errorResponse)
                }
            }
        }

        override fun onRequestSuccess(loginUser: RealmUser?) {
            super.onRequestSuccess(loginUser)
            // A null user gives a null token, which is still passed on to be stored.
            val token = loginUser?.token
            if (mRememberUser) {
                UserToken.saveUserToken(token)
            } else {
                UserToken.setStaticToken(token)
            }
            // The token is stored even when detached, but navigation happens only while the
            // fragment is added.
            if (isAdded) {
                login()
            }
        }
    }

    companion object {
        const val FRAGMENT = "fragment"
        const val BUNDLE = "bundle"
        private const val RESPONSE_CODE_BAD_REQUEST = 400
        const val LOGIN = "login"

        /**
         * Either value may be null. With no FRAGMENT name, login() only notifies the LoginListener
         * host.
         */
        fun newInstance(fragmentNameAfterLogin: String?, fragmentBundleAfterLogin: Bundle?): LoginFragment {
            val args = Bundle()
            args.putBundle(BUNDLE, fragmentBundleAfterLogin)
            args.putString(FRAGMENT, fragmentNameAfterLogin)

            val fragment = LoginFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * login() checks the host activity for this interface with an is test and calls onLoginSuccess
     * after every successful login.
     */
    interface LoginListener {
        fun onLoginSuccess()
    }
}

/*
 * Lets the user edit their stored profile and link or unlink a Facebook account. The form is
 * filled at once from the local realm user. Only the standard fields that the app status lists are
 * shown and validated, and custom fields from the same status are built at runtime. Two background
 * requests start with the view: one refreshes the countries behind the spinner, and one loads the
 * profile to set the Facebook state. Submit runs both validators, builds a SignUpModel from the
 * visible fields and sends it while a progress dialog blocks the screen. Image and Facebook
 * results return through onRequestPermissionsResult and onActivityResult.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.LoginCountriesSpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.login.LoginUser
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.CountriesListRequest
import com.lannoren.appmakerstorenative.data.network.request.EndUserAuthLinkRequest
import com.lannoren.appmakerstorenative.data.network.request.LoginShowProfileRequest
import com.lannoren.appmakerstorenative.data.network.request.UpdateUserRequest
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.managers.FacebookManager
import com.lannoren.appmakerstorenative.utils.BitmapUtils
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.TagLog
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ThemedEditText
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.rengwuxian.materialedittext.MaterialEditText

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TreeMap

import kotlinx.android.synthetic.main.fragment_login_edit_profile.*
import org.jetbrains.anko.indeterminateProgressDialog

/**
 * The four buttons share this fragment as their click listener, and onClick sends each one to its
 * action by view id.
 */
class LoginEditProfile : BaseAppFragment(), View.OnClickListener {
    /**
     * Validator for the standard fields, built by prepareValidationFormAndValidate. It stays null
     * when initFields finds no stored user, and validateAndPost then counts the standard fields as
     * passing.
     */
    private var mValidator: METMassValidator? = null

    /**
     * Validator for obligatory custom fields only. While it is null, validateAndPost counts the
     * custom fields as valid through the ?: true default.
     */
    private var mCustomFieldsValidator: METMassValidator? = null

    /**
     * Same list object that the spinner adapter gets, so a spinner position indexes straight into
     * it when fillFields turns the selection back into a country id.
     */
    private var mCountriesList: List<Country>? = null

    /**
     * Country id copied from the stored user by initFields. initCountries uses it to preselect the
     * spinner; it stays 0 when there is no user.
     */
    private var mUserCountryId: Long = 0

    /**
     * Custom field editors keyed by field id. The TreeMap keeps ascending id order, and fillFields
     * turns it into the id-to-text map that is sent.
     */
    private var mSortedMapCustomFields: TreeMap<Long, EditText>? = null

    private var mChooseImageHelper: ChooseImageHelper? = null

    /**
     * Local path of the last chosen image. fillFields encodes an avatar only while this is
     * non-null.
     */
    private var mImagePath: String? = null

    private var progressDialog: Dialog? = null

    private var mFacebookManager: FacebookManager? = null

    /**
     * Social accounts from the server profile response, searched by isSocialModelLinked.
     */
    private var mSocialModels : List<SocialModel>? = null

    /**
     * Decides whether the Facebook button unlinks or starts linking. A request listener updates it
     * only after the server confirms success.
     */
    private var mIsFacebookLinked: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created before the view exists so that fetchUser can check hasActiveAppId and
        // onActivityResult can forward results to it.
        mFacebookManager = FacebookManager(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_edit_profile,
                container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both requests are asynchronous, and their callbacks check isAdded because they may
        // finish after the fragment has detached. initFields below fills the form synchronously
        // from realm before either request returns.
        fetchCountries()
        fetchUser()

        btnCancel.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        btnAvatar.setOnClickListener(this)
        btnFacebook.setOnClickListener(this)

        // Stops the picker from offering a birthdate later than the moment the view was created.
        datePickerBirthdate.maxDate = Date().time

        // Must exist before any click on btnAvatar, which calls selectImage on it.
        mChooseImageHelper = ChooseImageHelper(this)

        initFields()
    }


    private fun fetchCountries() {
        // The result object is not used; success only re-runs initCountries, which reads realm
        // again and resets the spinner adapter and selection.
        spiceManager.execute(CountriesListRequest(),
                object : RequestListener<Country.CountryList> {
                    override fun onRequestSuccess(result: Country.CountryList?) {
                        if (isAdded) {
                            // fetched data saved in realm. init spinner with countries
                            initCountries()
                        }
                    }

                    // On failure the spinner keeps whatever initFields loaded from realm.
                    override fun onRequestFailure(throwable: Throwable) {}
                })
    }

    private fun fetchUser() {
        spiceManager.execute(LoginShowProfileRequest(),
                object : RequestListener<RealmUser> {
                    override fun onRequestSuccess(user: RealmUser?) {
                        if (isAdded && user != null) {
                            // The Facebook button is only made visible here, after a successful
                            // profile load with an active app id; otherwise it keeps the
                            // visibility the layout gives it.
                            if (mFacebookManager?.hasActiveAppId() == true) {
                                btnFacebook.visibility = View.VISIBLE
                            }

                            // Link state comes from the server's profile, not from the realm copy
                            // used to fill the form.
                            mSocialModels = user.socialModelsList
                            mIsFacebookLinked = isSocialModelLinked("facebook")
                            setFacebookBtnText()
                        }
                    }

                    // On failure mIsFacebookLinked stays false and the button text is not set by
                    // this code.
                    override fun onRequestFailure(throwable: Throwable) {}
                })
    }

    private fun initFields() {
        // With no stored user nothing is filled, and neither validator nor the custom fields are
        // set up.
        val user = RealmUser.getUser()

        user?.let {
            mUserCountryId = it.countryId
            etLogin.setText(it.login)
            etEmail.setText(it.email)
            etFirstName.setText(it.firstName)
            etLastName.setText(it.lastName)
            etPhone.setText(it.phone)
            etCity.setText(it.city)
            etZipCode.setText(it.zip)
            etAddress.setText(it.address)
            etContactEmail.setText(it.contactEmail)
            etRefLink.setText(it.refLink)

            // user already has an avatar: show it and offer to change it
            if (it.avatar != null) {
                setButtonAvatarName(false)

                Glider.show(activity, it.avatar!!.original, ivAvatar)
            }

            // A null isFemale leaves the radio group untouched. If nothing is checked, fillFields
            // later sends false.
            if (it.isFemale != null) {
                rgGender.check(if (it.isFemale!!) R.id.radio_button_female else R.id.radio_button_male)

            }

            // add pre-filled birthdate
            if (it.birth > 0) {
                try {
                    // birth is epoch milliseconds, split into date parts in the default time zone.
                    // Calendar.MONTH is zero-based, as is DatePicker's month argument, so a value
                    // of 3 shows April.
                    val cal = Calendar.getInstance(Locale.getDefault())

                    cal.timeInMillis = it.birth

                    datePickerBirthdate.updateDate(
                            cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH)
                    )
                } catch (e: NumberFormatException) {
                }
            }

            // add countries to spinner
            initCountries()

            // collect all fields for validation
            prepareValidationFormAndValidate()

            // init custom fields if any exist
            initCustomFields()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Strips trailing colons and appends the obligatory marker. For example, "City:" becomes "City
     * (" + obligatory text + ")". The hint and the floating label get the same text.
     */
    private fun setObligatoryHint(editText: ThemedEditText, originalTextRes: Int) {
        val originalText = getString(originalTextRes)
        val trimmedText =
                originalText.dropLastWhile { it.toString() == ":" }
        val hint = "$trimmedText (${getString(R.string.obligatory)})"
        editText.hint = hint
        editText.floatingLabelText = hint
    }

    /**
     * Builds mValidator and reveals only the fields listed in endUserFields; unlisted fields keep
     * the visibility the layout gives them. Nothing is validated here, because validateAndPost
     * calls validate later. It runs from initFields after initCountries, so the country check
     * below sees the preselected position.
     */
    private fun prepareValidationFormAndValidate() {
        mValidator = METMassValidator()

        // These two validator instances are shared by every field they are added to.
        val emptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
        val emailValidator = METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email))

        val appStatus = RealmAppStatus.getInstance()

        appStatus.endUserFields?.let {
            it.forEach fieldsCycle@ {
                val key = it.key
                val isObligatory = it.isObligatory

                // Entries without a key are skipped, so they neither show a field nor add a rule.
                key ?: return@fieldsCycle

                when (key) {
                    LoginSignUpFragment.REG_FIELD_NAME -> {
                        etFirstName.visibility = View.VISIBLE
                        etLastName.visibility = View.VISIBLE

                        if (isObligatory) {
                            setObligatoryHint(etFirstName, R.string.first_name)
                            setObligatoryHint(etLastName, R.string.last_name)

                            mValidator?.add(etFirstName, emptyValidator)
                            mValidator?.add(etLastName, emptyValidator)
                        }
                    }

                    LoginSignUpFragment.REG_FIELD_EMAIL -> {
                        if (isObligatory) {
                            setObligatoryHint(etEmail, R.string.email)

                            mValidator?.add(etEmail, emptyValidator)
                            // An obligatory email gets two rules: it must be non-empty, and it
                            // must match the email format.
                            mValidator?.add(etEmail, emailValidator)
                        }

                        etEmail.visibility = View.VISIBLE
                    }

                    LoginSignUpFragment.REG_FIELD_LOGIN -> {
                        etLogin.visibility = View.VISIBLE

                        if (isObligatory) {
                            setObligatoryHint(etLogin, R.string.login)

                            mValidator?.add(etLogin, emptyValidator)
                        }


                    }

                    LoginSignUpFragment.REG_FIELD_CITY -> {
                        etCity.visibility = View.VISIBLE

                        if (isObligatory) {
                            setObligatoryHint(etCity, R.string.city)

                            mValidator?.add(etCity, emptyValidator)
                        }
                    }

                    LoginSignUpFragment.REG_FIELD_ZIP -> {
                        etZipCode.visibility = View.VISIBLE

                        if (isObligatory) {
                            setObligatoryHint(etZipCode, R.string.zip_code)

                            mValidator?.add(etZipCode, emptyValidator)
                        }

                    }

                    LoginSignUpFragment.REG_FIELD_COUNTRY -> {
                        llCountry.visibility = View.VISIBLE

                        if (isObligatory) {
                            // The country gets no validator, only an error mark on the selected
                            // view. The mark is set if nothing is selected at build time, with -1
                            // meaning no selection. Because initCountries has already run, this
                            // depends on whether mUserCountryId matched a country.
                            if (spinnerCountry.selectedItemPosition == -1) {
                                (spinnerCountry.selectedView as TextView?)?.error =
                                        "Nothing selected"
                            }
                        }
                    }

                    LoginSignUpFragment.REG_FIELD_ADDRESS -> {
                        etAddress.visibility = View.VISIBLE

                        if (isObligatory) {
                            setObligatoryHint(etAddress, R.string.address)

                            mValidator?.add(etAddress, emptyValidator)
                        }
                    }

                    LoginSignUpFragment.REG_FIELD_PHONE -> {
                        etPhone.visibility = View.VISIBLE

                        if (isObligatory) {
                            setObligatoryHint(etPhone, R.string.phone)

                            mValidator?.add(etPhone, emptyValidator)
                        }

                    }

                    // Gender, birthdate and avatar are only revealed; being obligatory adds no
                    // rule for them.
                    LoginSignUpFragment.REG_FIELD_GENDER -> {
                        llGender.visibility = View.VISIBLE
                    }

                    LoginSignUpFragment.REG_FIELD_BIRTHDATE -> {
                        llBirthdate.visibility = View.VISIBLE
                    }

                    LoginSignUpFragment.REG_FIELD_AVATAR -> {
                        llPhoto.visibility = View.VISIBLE
                    }

                    LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL -> {
                        etContactEmail.visibility = View.VISIBLE

                        if (isObligatory) {
                            setObligatoryHint(etContactEmail, R.string.contact_email)

                            // An obligatory contact email gets only the format rule, not the empty
                            // rule that the login email also gets.
                            mValidator?.add(etContactEmail, emailValidator)
                        }
                    }

                    LoginSignUpFragment.REG_FIELD_REF_LINK -> {
                        etRefLink.visibility = View.VISIBLE

                        if (isObligatory) {
                            setObligatoryHint(etRefLink, R.string.referral_link)

                            mValidator?.add(etRefLink, emptyValidator)
                        }
                    }
                }
            }
        }
    }

    private fun initCountries() {
        // Reads every stored Country. The adapter and mCountriesList share the result, so spinner
        // positions and list indexes match.
        val query = realm.where(Country::class.java)
        mCountriesList = query.findAll()

        spinnerCountry.adapter = LoginCountriesSpinnerAdapter(activity, mCountriesList)

        var position = -1

        // Takes the first index whose id matches. Example: ids [5, 9, 12] with mUserCountryId 9
        // give position 1. With no match the spinner keeps its default selection.
        mCountriesList?.withIndex()?.find {
            it.value.id == mUserCountryId
        }?.let {
            position = it.index
        }

        if (position >= 0) {
            spinnerCountry.setSelection(position)
        }
    }

    /**
     * Rebuilds the section from scratch on each call by clearing old views and creating a new map
     * and a new validator. Calling it again does not duplicate editors.
     */
    private fun initCustomFields() {
        val user = RealmUser.getUser()
        val appStatus = RealmAppStatus.getInstance()

        // With no custom fields the section is hidden and the early return leaves both fields as
        // they were, which is null on the first run.
        if (appStatus?.customFields == null || appStatus.customFields.isEmpty()) {
            llCustomFields.visibility = View.GONE

            return
        }

        llCustomFields.visibility = View.VISIBLE
        llCustomFields.removeAllViews()

        mSortedMapCustomFields = TreeMap<Long, EditText>()

        mCustomFieldsValidator = METMassValidator()

        val emptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))

        appStatus.customFields.forEach {
            // Inflated with llCustomFields as parent for layout params but not attached; addView
            // at the end attaches it.
            val editText = activity!!.layoutInflater.inflate(
                    R.layout.fragment_login_sign_up_edit_custom_field, llCustomFields,
                    false
            ) as ThemedEditText

            val title = it.title
            val fieldId = it.id
            val isObligatory = it.isObligatory

            // The hint is the field title, plus " (" + obligatory text + ")" when the field is
            // required.
            var localHint = title

            if (isObligatory) {
                localHint += " (${getString(R.string.obligatory)})"
            }

            editText.hint = localHint
            editText.floatingLabelText = localHint
            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL)

            // Pre-fills the value the stored user already has for this field id; with no match the
            // editor gets null text.
            val value = user?.customFields?.find {
                it.id == fieldId
            }

            editText.setText(value?.value)

            // A repeated field id replaces the earlier editor in the map, while both views stay on
            // screen.
            mSortedMapCustomFields?.put(fieldId, editText)

            if (isObligatory) {
                mCustomFieldsValidator?.add(editText, emptyValidator)
            }

            llCustomFields.addView(editText)
        }

    }

    /**
     * true gives the add-avatar label; false gives the change-avatar label, used once an avatar
     * exists or has been picked.
     */
    private fun setButtonAvatarName(isEmpty: Boolean) {
        btnAvatar.text = getString(if (isEmpty) R.string.button_edit_text_add_avatar_title else
            R.string.button_edit_text_change_avatar_title)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Leaves without sending anything, so edits are discarded.
            R.id.btnCancel -> activity?.onBackPressed()

            R.id.btnSubmit -> {
                validateAndPost()
            }

            R.id.btnAvatar -> mChooseImageHelper?.selectImage()

            R.id.btnFacebook -> {
                connectFacebook()
            }
        }
    }

    private fun connectFacebook() {
        // The button stays disabled until a request listener re-enables it, which blocks a second
        // link or unlink while one is pending.
        btnFacebook.isEnabled = false

        if (mIsFacebookLinked) {
            // Unlinking sends a facebook model with null user id and token and the flag false. On
            // success the listener sets mIsFacebookLinked to false.
            spiceManager.execute(EndUserAuthLinkRequest(SocialModel("facebook", null, null),
                    false),
                    getFacebookRequestListener(false))

        } else {

            // Linking waits for the access token to change. The login flow's result reaches the
            // manager through deliverActivityResult in onActivityResult. A null token is ignored
            // and tracking goes on.
            mFacebookManager?.startTracking(this, object : AccessTokenTracker() {
                override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?,
                                                         currentAccessToken: AccessToken?) {

                    currentAccessToken?.let {
                        val socialModel = SocialModel("facebook", currentAccessToken.userId,
                                currentAccessToken.token)

                        spiceManager.execute(EndUserAuthLinkRequest(socialModel, true),
                                getFacebookRequestListener(true))

                        // Tracking stops after the first non-null token, so only one link request
                        // is sent.
                        stopTracking()
                    }

                }
            })
        }
    }

    /**
     * linked is the state to record on success. On failure the button is re-enabled, but the state
     * and the label stay as they were.
     */
    private fun getFacebookRequestListener(linked: Boolean): RequestListener<SocialModel> {
        return object : RequestListener<SocialModel> {
            override fun onRequestFailure(throwable: Throwable) {
                btnFacebook.isEnabled = true
            }

            override fun onRequestSuccess(result: SocialModel?) {
                btnFacebook.isEnabled = true
                mIsFacebookLinked = linked

                setFacebookBtnText()
            }

        }
    }

    private fun setFacebookBtnText() {
        btnFacebook.text = if (mIsFacebookLinked)
            getString(R.string.facebook_disconnect_account) else
                getString(R.string.facebook_connect_account)
    }

    /**
     * True when any stored social model has this provider. It is false when the profile has not
     * loaded and the list is null.
     */
    private fun isSocialModelLinked(provider: String): Boolean {
        return mSocialModels?.find {
            it.provider == provider
        } != null
    }

    private fun validateAndPost() {
        // Custom fields are validated first and unconditionally, so their errors show even when
        // the standard fields also fail.
        val isCustomFieldsValid = mCustomFieldsValidator?.validate() ?: true

        if (mValidator?.validate() == false || !isCustomFieldsValid) {
            // Create a new toast for displaying information to the user
            Toaster.showError(activity, R.string.please_fix_errors_and_try_again)
        } else {
            // The request body wraps a LoginUser that fillFields fills.
            val signupPojo = SignUpModel()
            val loginUser = LoginUser()

            signupPojo.setEndUser(loginUser)

            // Fields are read before the connection check, so this work also happens offline.
            fillFields(loginUser)

            // With no connection nothing is sent and no dialog appears; this code shows no message
            // in that case.
            if (CheckInternetConnection.isConnected(activity)) {
                // hide keyboard if any and call async update user
                KeyboardUtil.hide(view)

                updateUser(signupPojo)

                // The dialog is not cancelable, so the screen stays blocked until updateUser
                // dismisses it on success or failure; with no connection it is not shown.
                progressDialog = indeterminateProgressDialog(R.string.title_activity_gadget, null) {
                    setCancelable(false)
                }

                progressDialog?.show()
            }
        }
    }

    /**
     * Only fields listed in endUserFields are set on loginUser, and hidden ones are left unset.
     * Custom fields are set in every case.
     */
    private fun fillFields(loginUser: LoginUser) {
        val appStatus = RealmAppStatus.getInstance()

        var customFields: Map<Long, String>? = null

        appStatus?.endUserFields?.let {
            it.forEach fieldsCycle@ {
                val key = it.key

                key ?: return@fieldsCycle

                when (key) {
                    LoginSignUpFragment.REG_FIELD_NAME -> {
                        loginUser.setFirstName(etFirstName.text.toString())
                        loginUser.setLastName(etLastName.text.toString())
                    }

                    LoginSignUpFragment.REG_FIELD_EMAIL -> {
                        loginUser.setEmail(etEmail.text.toString())
                    }

                    LoginSignUpFragment.REG_FIELD_LOGIN -> {
                        loginUser.setLogin(etLogin.text.toString())
                    }

                    LoginSignUpFragment.REG_FIELD_CITY -> {
                        loginUser.setCity(etCity.text.toString())
                    }

                    LoginSignUpFragment.REG_FIELD_ZIP -> {
                        loginUser.setZip(etZipCode.text.toString())
                    }

                    LoginSignUpFragment.REG_FIELD_COUNTRY -> {
                        // getOrNull gives a null country id when nothing is selected (position -1)
                        // or the list was never loaded.
                        loginUser.setCountryId(mCountriesList?.getOrNull(spinnerCountry.selectedItemPosition)?.id)
                    }

                    LoginSignUpFragment.REG_FIELD_ADDRESS -> {
                        loginUser.setAddress(etAddress.text.toString())
                    }

                    LoginSignUpFragment.REG_FIELD_PHONE -> {
                        loginUser.setPhone(etPhone.text.toString())
                    }

                    LoginSignUpFragment.REG_FIELD_GENDER -> {
                        // Any state other than the female button being checked, including no
                        // choice, sends false.
                        val isFemale = rgGender.checkedRadioButtonId == R.id.radio_button_female
                        loginUser.setFemale(isFemale)
                    }

                    LoginSignUpFragment.REG_FIELD_BIRTHDATE -> {
                        // parse date from DatePicker
                        val date = LoginSignUpFragment.datePickerToDate(datePickerBirthdate)
                        // The birthdate goes out as a calendar date such as "1990-04-23",
                        // formatted in the default time zone with ASCII digits whatever the locale.
                        loginUser.setBirthdate(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(date)))
                    }

                    LoginSignUpFragment.REG_FIELD_AVATAR -> {
                        if (mImagePath != null) {
                            // The picked image is resized and cropped to 512x512, compressed as
                            // JPEG at quality 90 and Base64-encoded. Base64.DEFAULT inserts line
                            // breaks into the text. If resizeAndCrop returns null, no image is
                            // set.
                            BitmapUtils.resizeAndCrop(mImagePath!!, 512, 512)?.apply {
                                val byteArrayOutputStream = ByteArrayOutputStream()

                                this.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream)

                                val imageEncoded = Base64.encodeToString(
                                        byteArrayOutputStream.toByteArray(),
                                        Base64.DEFAULT
                                )

                                loginUser.setProfileImage(imageEncoded)
                            }
                        }
                    }

                    LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL -> {
                        loginUser.setContactEmail(etContactEmail.text.toString())
                    }

                    LoginSignUpFragment.REG_FIELD_REF_LINK -> {
                        loginUser.setRefLink(etRefLink.text.toString())
                    }
                }
            }
        }

        // mapValues keeps the TreeMap's ascending id order. If initCustomFields never built the
        // map, null is sent.
        mSortedMapCustomFields?.let {
            customFields = it.mapValues {
                it.value.text.toString()
            }
        }

        loginUser.setCustomFields(customFields)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (isAdded) {
            // Every result reaches the Facebook manager first, whatever its request code, so the
            // login flow can finish.
            mFacebookManager?.deliverActivityResult(requestCode, resultCode, data)

            when (requestCode) {
                // image chooser results
                ChooseImageHelper.REQUEST_CAMERA, ChooseImageHelper.REQUEST_GALLERY -> {
                    mImagePath = mChooseImageHelper?.onActivityResult(requestCode, data) ?: mImagePath

                    TagLog.d(this, "Chosen image url " + mImagePath)

                    // A pick that gives no path keeps any path picked before, so a cancelled pick
                    // leaves the preview, the button label and the image sent as they were.
                    mImagePath?.let {
                        Glider.show(activity, File(it), ivAvatar)

                        setButtonAvatarName(false)
                    }
                }
            }
        }
    }

    private fun updateUser(signUpModel: SignUpModel) {
        // Each callback checks isAdded before it touches the dialog or the activity. A response
        // that arrives after detaching does none of that work.
        spiceManager.execute(UpdateUserRequest(signUpModel), object : BaseErrorRequestListener<RealmUser>(activity) {
            override fun onRequestSuccess(user: RealmUser?) {
                // On success the dialog is closed, a confirmation is shown and the screen is left.
                if (isAdded) {
                    progressDialog?.dismiss()

                    Toaster.showShort(activity, getString(R.string.profile_updated))

                    activity?.onBackPressed()
                }
            }

            // The error is shown and the dialog dismissed only while the fragment is attached.
            override fun onRequestFailure(statusCode: Int, errorBody: ErrorResponse) {
                if (isAdded) {
                    showError(errorBody)

                    progressDialog?.dismiss()
                }
            }

            // super handles the no-network case first; the dialog is then closed so the screen is
            // not left blocked.
            override fun onNoNetwork() {
                super.onNoNetwork()

                if (isAdded) {
                    progressDialog?.dismiss()
                }
            }
        })
    }

    /**
     * Shows the server's multiline error when the response carries an error; otherwise it shows
     * the generic fix-errors message.
     */
    private fun showError(errorResponse: ErrorResponse?) {
        if (errorResponse?.error != null) {
            errorResponse.showMultilineError(activity)
        } else {
            Toaster.showError(activity, getString(R.string.please_fix_errors_and_try_again))
        }
    }

    companion object {
        /*
     * Use this factory method to create a LoginEditProfile. * @return A new instance of fragment LoginEditProfile.
     */
        fun newInstance(): LoginEditProfile = LoginEditProfile()
    }
}

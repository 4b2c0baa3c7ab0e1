/*
 * Builds a sign-up form whose visible inputs and required checks come from the end-user field list
 * and custom fields in RealmAppStatus, and prefills it from the Facebook profile when the
 * arguments carry a facebook SocialModel. On submit, validateAndSend checks the privacy switch and
 * both validators, then fillFields copies the enabled inputs into a LoginUser inside a
 * SignUpModel, which SignUpRequest sends through spiceManager. A successful response leads either
 * to PhoneConfirmFragment or straight to moveToNextFragment, which pops the back stack and opens
 * the fragment named in the arguments or the gadget list. The fields mAvatarPath,
 * mCurrentPhoneCode and mSortedMapCustomFields carry state between the setup or result callbacks
 * that write them and fillFields, which reads them. fillFields only reads inputs that
 * initValidators revealed, because both walk the same endUserFields keys.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.LoginCountriesSpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.fb.FacebookUser
import com.lannoren.appmakerstorenative.data.entity.login.AndroidDevice
import com.lannoren.appmakerstorenative.data.entity.login.LoginUser
import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.SignUpRequest
import com.lannoren.appmakerstorenative.data.realm.Country
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.fragments.GadgetListFragment
import com.lannoren.appmakerstorenative.fragments.privacy_policy.PrivacyPolicyFragment
import com.lannoren.appmakerstorenative.gcm.DeviceRegister
import com.lannoren.appmakerstorenative.managers.FacebookManager
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.BitmapUtils
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ThemedEditText
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.gson.Gson
import com.rengwuxian.materialedittext.MaterialEditText

import io.realm.Case
import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TreeMap

import kotlinx.android.synthetic.main.fragment_login_sign_up.*

import org.json.JSONObject

/**
 * Implements View.OnClickListener, so one onClick dispatches the submit, avatar, phone-code and
 * forgot-password views by their ids.
 */
class LoginSignUpFragment : BaseAppFragment(), View.OnClickListener {

    /**
     * Set once the Graph request starts and never reset, so each fragment instance asks for the
     * Facebook profile at most once, even when its view is recreated.
     */
    private var mIsFBAlreadyLoading = false
    /**
     * Local file path of the avatar, or null for none. It is written by the image chooser result
     * or the saved Facebook picture, cleared by the long-press removal, and read by fillFields to
     * build the Base64 profile image.
     */
    private var mAvatarPath: String? = null

    /**
     * The adapter is backed by mCountriesResults, so a spinner position also indexes
     * mCountriesResults in fillFields.
     */
    private var mCountriesAdapter: LoginCountriesSpinnerAdapter? = null
    private var mCountriesResults: RealmResults<Country>? = null

    /**
     * mValidator covers the standard inputs. mCustomFieldsValidator is created only when custom
     * fields exist, and validateAndSend treats a null value as passing.
     */
    private var mValidator: METMassValidator? = null
    private var mCustomFieldsValidator: METMassValidator? = null

    private var mChooseImageHelper: ChooseImageHelper? = null
    /**
     * Prefix prepended to the typed phone number in fillFields. It comes from the device country
     * or the phone-code chooser; when it is null or empty the number is sent as typed.
     */
    private var mCurrentPhoneCode: String? = null
    /**
     * Keyed by custom field id, so the values sent in fillFields are ordered by ascending id,
     * whatever the order of the server list.
     */
    private var mSortedMapCustomFields: TreeMap<Long, EditText>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created in onCreate rather than with the view, so permission and activity results can
        // reach it whenever they arrive.
        mChooseImageHelper = ChooseImageHelper(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Caps the picker at the current moment, so a future birthdate cannot be chosen.
        datePickerBirthdate.setMaxDate(Date().time)
        btnSubmit.setOnClickListener(this)
        btnAvatar.setOnClickListener(this)
        tvPhoneCode.setOnClickListener(this)
        btnForgotPassword.setOnClickListener(this)

        // Long-pressing the avatar asks to remove it. Returning false leaves the long press
        // reported as not consumed.
        ivAvatar.setOnLongClickListener {
            removeAvatar()
            false
        }

        initPrivacyPolicy()

        // The Facebook request only starts here. Its callback fills inputs later, possibly after
        // initValidators has set the visibilities below.
        loadFBUser()

        initCountries()
        initValidators()
        initCustomFields()
    }

    private fun initPrivacyPolicy() {
        // A non-blank privacy policy text selects the combined policy-and-agreement title;
        // otherwise only the privacy policy title is shown. Either way, a click opens
        // PrivacyPolicyFragment's dialog.
        val isPrivacyPolicy = !RealmAppStatus.getInstance().privacyPolicyText.isNullOrBlank()
        tvPrivacyPolicyLink.setOnClickListener {
            PrivacyPolicyFragment.showStartDialog(activity!!)
        }
        var titleId = R.string.privacy_policy_and_user_agreement
        if (!isPrivacyPolicy) {
            titleId = R.string.privacy_policy
        }
        val linkText = SpannableString(getString(titleId))
        // Underlines the whole text and colours it blue so the label looks like a link.
        linkText.setSpan(UnderlineSpan(), 0, linkText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        tvPrivacyPolicyLink.text = linkText
        tvPrivacyPolicyLink.setTextColor(Color.BLUE)
    }

    /**
     * Delegates to the parent only when it is a LoginFragment; under any other parent the button
     * does nothing.
     */
    private fun showForgotPasswordDialog() {
        val parent = parentFragment
        if (parent is LoginFragment) {
            parent.showForgotPasswordDialog()
        }
    }

    /**
     * Asks for confirmation first. OK clears the path and the image and resets the button title,
     * so fillFields sends no profile image; Cancel only dismisses the dialog.
     */
    private fun removeAvatar() {
        AlertDialog.Builder(activity!!)
            .setMessage(R.string.remove_avatar)
            .setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { _, _ -> })
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                        mAvatarPath = null
                        ivAvatar.setImageDrawable(null)
                        changeButtonAvatarTitle()
                    })
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded so the image helper can continue a camera or gallery pick after the permission
        // prompt.
        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun loadFBUser() {
        // Without an initialized Facebook SDK no profile is requested and the form stays empty.
        if (!FacebookSdk.isInitialized())
            return
        val socialModel: SocialModel? = arguments?.getParcelable(SOCIAL_MODEL_KEY)
        if (!mIsFBAlreadyLoading && socialModel?.provider == "facebook") {
            mIsFBAlreadyLoading = true
            FacebookManager.getUserInfo(object : GraphRequest.GraphJSONObjectCallback {
                override fun onCompleted(jsonObject: JSONObject?, response: GraphResponse) {
                    // isAdded is checked because the response can arrive after the fragment has
                    // left its activity, when its views must not be touched.
                    if (response.error == null && jsonObject != null && isAdded) {
                        fillFacebookFields(jsonObject)
                    }
                }
            })
        }
    }

    private fun fillFacebookFields(fbObject: JSONObject) {
        // Gson maps the Graph JSON onto FacebookUser. Any gender other than "male", including a
        // missing one, selects the female button.
        val fbUser = Gson().fromJson<FacebookUser>(fbObject.toString(), FacebookUser::class.java)
        etFirstName.setText(fbUser.firstName)
        etLastName.setText(fbUser.lastName)
        etEmail.setText(fbUser.email)
        rgGender.check(if (fbUser.gender == "male") R.id.radio_button_male else R.id.radio_button_female)

        // llPhoto becomes visible only when initValidators finds the avatar field, so the Facebook
        // picture is fetched only if that field is enabled by the time the profile arrives.
        val isAvatarVisible = llPhoto.visibility == View.VISIBLE
        if (isAvatarVisible) {
            Glide.with(this).load(FacebookManager.getUserPictureURL()).asBitmap().into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                    saveImage(resource)
                }
            })
        }
    }

    private fun saveImage(resource: Bitmap) {
        // The picture is applied only while no avatar path exists, so an image the user picked
        // before the download finished is kept.
        if (isAdded && TextUtils.isEmpty(mAvatarPath) && ivAvatar != null) {
            ivAvatar.setImageBitmap(resource)
            // Writes to the same file name in the app files directory on every run, overwriting
            // any earlier Facebook picture.
            val file = File(activity!!.filesDir.toString() + "/avatar_fb.jpg")
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(file)
                resource.compress(Bitmap.CompressFormat.JPEG, 100, out)
                // The path is recorded only after compress has returned without throwing;
                // fillFields later reads this file to build the upload.
                mAvatarPath = file.canonicalPath
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    // The stream is closed in finally so it is released even when writing fails.
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Adds one multi-line ThemedEditText per custom field. An obligatory field gets the marker in
     * its hint and an emptiness check; for example, an obligatory field titled Company gets the
     * hint "Company (" plus the obligatory string plus ")".
     */
    private fun initCustomFields() {
        val customFields = RealmAppStatus.getInstance().customFields
        val hasCustomFields = customFields != null && !customFields.isEmpty()

        if (hasCustomFields) {
            llCustomFields.visibility = View.VISIBLE
            // Clearing first keeps a recreated view from showing the fields twice.
            llCustomFields.removeAllViews()
            mSortedMapCustomFields = TreeMap()

            val emptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
            mCustomFieldsValidator = METMassValidator()
            for (field in customFields!!) {
                val obligatory = field.isObligatory
                val editText = ThemedEditText(activity)
                editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                var fieldHint = field.title
                if (obligatory) {
                    fieldHint = fieldHint + " (" + getString(R.string.obligatory) + ")"
                }
                editText.hint = fieldHint
                editText.floatingLabelText = fieldHint
                editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL)
                // If two fields share an id, the map keeps only the later EditText, though both
                // views are added to the layout.
                mSortedMapCustomFields?.put(field.id, editText)
                if (obligatory) {
                    mCustomFieldsValidator?.add(editText, emptyValidator)
                }
                llCustomFields.addView(editText)
            }
        } else {
            // A null map makes fillFields send null custom fields through the safe call on
            // mapValues.
            mSortedMapCustomFields = null
            llCustomFields.visibility = View.GONE
        }
    }

    /**
     * The password is always required, with at least 6 characters. Every other input is revealed
     * only when its key appears in endUserFields, and is validated only when that field is
     * obligatory; keys that match no branch are ignored.
     */
    private fun initValidators() {
        mValidator = METMassValidator()
        val emptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
        val emailValidator = METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email))

        mValidator!!.add(etPassword, emptyValidator)
        mValidator!!.add(etPassword, METMassValidator.LengthValidator(getString(R.string.formvalidations_length_min, 6), 6))
        setObligatoryHint(etPassword, R.string.password)

        val fields = RealmAppStatus.getInstance().endUserFields
        if (fields != null) {
            for (field in fields) {
                val isFieldObligatory = field.isObligatory
                // Fields without a key are skipped, here and in fillFields alike.
                val key = field.key ?: continue
                when (key) {
                    LoginSignUpFragment.REG_FIELD_NAME -> {
                        etFirstName.visibility = View.VISIBLE
                        etLastName.visibility = View.VISIBLE
                        if (isFieldObligatory) {
                            setObligatoryHint(etFirstName, R.string.first_name)
                            setObligatoryHint(etLastName, R.string.last_name)
                            mValidator!!.add(etFirstName, emptyValidator)
                            mValidator!!.add(etLastName, emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_LOGIN -> {
                        etLogin.visibility = View.VISIBLE
                        if (isFieldObligatory) {
                            setObligatoryHint(etLogin, R.string.login)
                            mValidator!!.add(etLogin, emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_EMAIL -> {
                        etEmail.visibility = View.VISIBLE
                        if (isFieldObligatory) {
                            setObligatoryHint(etEmail, R.string.email)
                            mValidator!!.add(etEmail, emptyValidator)
                            // An obligatory email gets both the emptiness check and the format
                            // check.
                            mValidator!!.add(etEmail, emailValidator)
                        }
                    }
                    // Gender, birthdate and avatar are only revealed; they add no validation even
                    // when obligatory.
                    LoginSignUpFragment.REG_FIELD_GENDER -> llGender.visibility = View.VISIBLE
                    LoginSignUpFragment.REG_FIELD_BIRTHDATE -> llBirthdate.visibility = View.VISIBLE
                    LoginSignUpFragment.REG_FIELD_AVATAR -> llPhoto.visibility = View.VISIBLE
                    LoginSignUpFragment.REG_FIELD_PHONE -> {
                        llPhone.visibility = View.VISIBLE
                        if (isFieldObligatory) {
                            setObligatoryHint(etPhone, R.string.phone)
                            mValidator!!.add(etPhone, emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_REF_LINK -> {
                        etRefLink.visibility = View.VISIBLE
                        if (isFieldObligatory) {
                            setObligatoryHint(etRefLink, R.string.referral_link)
                            // A referral link must be filled in; the contact email gets only the
                            // email format check, not the emptiness check used for the email field.
                            mValidator!!.add(etRefLink, emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL -> {
                        etContactEmail.visibility = View.VISIBLE
                        if (isFieldObligatory) {
                            setObligatoryHint(etContactEmail, R.string.contact_email)
                            mValidator!!.add(etContactEmail, emailValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_ZIP -> {
                        etZipCode.visibility = View.VISIBLE
                        if (isFieldObligatory) {
                            setObligatoryHint(etZipCode, R.string.zip_code)
                            mValidator!!.add(etZipCode, emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_CITY -> {
                        etCity.visibility = View.VISIBLE
                        if (isFieldObligatory) {
                            setObligatoryHint(etCity, R.string.city)
                            mValidator!!.add(etCity, emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_ADDRESS -> {
                        etAddress.visibility = View.VISIBLE
                        if (isFieldObligatory) {
                            setObligatoryHint(etAddress, R.string.address)
                            mValidator!!.add(etAddress, emptyValidator)
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_COUNTRY -> {
                        llCountry.visibility = View.VISIBLE
                        if (isFieldObligatory) {
                            // This puts an error text on the spinner's selected view but adds
                            // nothing to mValidator, so it has no effect on validate().
                            if (spinnerCountry.selectedItemPosition == Spinner.INVALID_POSITION) {
                                (spinnerCountry.selectedView as TextView?)?.error = "Nothing selected"
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the input's hint and floating label with the resource text minus any trailing
     * colons, followed by the obligatory marker in parentheses.
     */
    private fun setObligatoryHint(editText: MaterialEditText, @StringRes originalTextRes: Int) {
        val originalText = getString(originalTextRes)
        // Drop trailing colons before appending the obligatory marker
        var text: CharSequence = ""
        // Walks back from the last character to the first one that is not a colon. For
        // "Password:", index 8 is a colon and index 7 is 'd', so text becomes "Password". If every
        // character is a colon, or the string is empty, text stays empty and only the marker is
        // shown.
        var index = originalText.length
        while (--index >= 0) {
            if (originalText[index].toString() != ":") {
                text = originalText.subSequence(0, index + 1)
                break
            }
        }
        text = text.toString() + " (" + getString(R.string.obligatory) + ")"
        editText.hint = text
        editText.floatingLabelText = text
    }

    private fun initCountries() {
        // findAllAsync returns results that start empty and fill in later. The listener refreshes
        // the spinner and reselects the device country on every change, and onDestroyView removes
        // it.
        mCountriesResults = realm.where(Country::class.java).findAllAsync()
        mCountriesAdapter = LoginCountriesSpinnerAdapter(activity, mCountriesResults)
        spinnerCountry.adapter = mCountriesAdapter
        mCountriesResults!!.addChangeListener(object : RealmChangeListener<RealmResults<Country>> {
            override fun onChange(elements: RealmResults<Country>) {
                mCountriesAdapter?.notifyDataSetChanged()
                initCurrentPhoneCode()
            }
        })
    }

    /**
     * Finds the device country by ISO code (ignoring case) and applies its phone code and spinner
     * position. Because it runs on each results change, a later change sets both back to the
     * device country, replacing any code picked in the chooser.
     */
    private fun initCurrentPhoneCode() {
        val iso2 = PhoneCodeChooserFragment.getDeviceCountryIso(activity!!)
        if (!TextUtils.isEmpty(iso2)) {
            val country = realm.where(Country::class.java).equalTo("iso2", iso2, Case.INSENSITIVE).findFirst()
            if (country != null) {
                mCurrentPhoneCode = country.phoneCode
                if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                    tvPhoneCode.text = mCurrentPhoneCode
                }
                // Linear scan for the adapter index of the matching country; -1 means no match,
                // and the current selection is then left alone.
                var countryPos = -1
                val countries = mCountriesAdapter?.data
                if (countries != null) {
                    var i = 0
                    for (c in countries) {
                        if (c.iso2.equals(country.iso2, ignoreCase = true)) {
                            countryPos = i
                            break
                        }
                        i++
                    }
                }
                if (countryPos >= 0) {
                    spinnerCountry.setSelection(countryPos)
                }
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnSubmit -> validateAndSend()
            R.id.btnAvatar -> mChooseImageHelper?.selectImage()
            // The chosen code comes back through onActivityResult under
            // PhoneCodeChooserFragment.REQUEST_CODE.
            R.id.tvPhoneCode -> PhoneCodeChooserFragment.startInActivityForResult(this)
            R.id.btnForgotPassword -> showForgotPasswordDialog()
        }
    }

    private fun validateAndSend() {
        // The privacy switch is checked before any validation, so an unaccepted policy only shows
        // its own error.
        if (!switchPrivacyPolicy.isChecked) {
            Toaster.showError(activity, R.string.privacy_policy_is_not_accepted)
            return
        }

        // Computed before the main check, so both validators run on every submit.
        val validCustomFields = mCustomFieldsValidator == null || mCustomFieldsValidator!!.validate()

        if (mValidator?.validate() == true && validCustomFields) {
            val signUpWrapper = SignUpModel()
            val user = LoginUser()
            signUpWrapper.endUser = user
            fillFields(user)

            val regToken = DeviceRegister.getRegistrationId(activity!!)
            val androidId = AndroidIdDeviceParameter.generateAndroidId(activity)

            // Device data is attached only when both the registration token and the device id are
            // non-empty.
            if (!TextUtils.isEmpty(regToken) && !TextUtils.isEmpty(androidId)) {
                signUpWrapper.androidDevice = AndroidDevice(regToken, androidId)
            }
            // Offline, nothing is sent and the button stays enabled.
            if (CheckInternetConnection.isConnected(activity)) {
                KeyboardUtil.hide(view)
                signUp(signUpWrapper)
                progressBar.visibility = View.VISIBLE
                // Disabling the button blocks a second submit while the request runs; only the
                // failure path re-enables it.
                btnSubmit.isEnabled = false
            }
        } else {
            Toaster.showError(activity, R.string.please_fix_errors_and_try_again)
        }
    }


    /**
     * The password is always copied. Every other value is copied only for keys present in
     * endUserFields, so hidden inputs are never sent even if they hold text.
     */
    private fun fillFields(user: LoginUser) {
        user.password = (etPassword.text.toString())

        val fields = RealmAppStatus.getInstance().endUserFields
        if (fields != null) {
            for (field in fields) {
                val key = field.key ?: continue
                when (key) {
                    LoginSignUpFragment.REG_FIELD_NAME -> {
                        user.firstName = etFirstName.text.toString()
                        user.lastName = etLastName.text.toString()
                    }
                    LoginSignUpFragment.REG_FIELD_LOGIN -> user.login = etLogin.text.toString()
                    LoginSignUpFragment.REG_FIELD_EMAIL -> user.email = etEmail.text.toString()
                    LoginSignUpFragment.REG_FIELD_GENDER -> user.setFemale(rgGender.checkedRadioButtonId == R.id.radio_button_female)
                    // The date is formatted as yyyy-MM-dd with ASCII digits whatever the locale, e.g. 2001-03-09.
                    LoginSignUpFragment.REG_FIELD_BIRTHDATE -> user.birthdate = (SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(datePickerToDate(datePickerBirthdate))))
                    LoginSignUpFragment.REG_FIELD_PHONE -> {
                        // The code and the typed number are joined without a separator; for
                        // example, code 44 and typed 12345 give 4412345.
                        var phone = ""
                        if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                            phone += mCurrentPhoneCode
                        }
                        phone += etPhone.text.toString()
                        user.phone = phone
                    }
                    LoginSignUpFragment.REG_FIELD_REF_LINK -> user.refLink = etRefLink.text.toString()
                    LoginSignUpFragment.REG_FIELD_CONTACT_EMAIL -> user.contactEmail = etContactEmail.text.toString()
                    LoginSignUpFragment.REG_FIELD_ZIP -> user.zip = etZipCode.text.toString()
                    LoginSignUpFragment.REG_FIELD_CITY -> user.city = etCity.text.toString()
                    LoginSignUpFragment.REG_FIELD_ADDRESS -> user.address = etAddress.text.toString()
                    LoginSignUpFragment.REG_FIELD_AVATAR -> {
                        if (mAvatarPath != null) {
                            // The avatar is resized and cropped to 512x512, then sent as JPEG at
                            // quality 90 encoded in Base64 DEFAULT, which inserts line breaks. A
                            // null bitmap leaves profileImage unset.
                            val bitmap = BitmapUtils.resizeAndCrop(mAvatarPath, 512, 512)
                            if (bitmap != null) {
                                val bytes = ByteArrayOutputStream()
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
                                user.profileImage = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
                            }
                        }
                    }
                    LoginSignUpFragment.REG_FIELD_COUNTRY -> {
                        // The position is checked against the results size before indexing
                        // mCountriesResults, the list that backs the spinner adapter.
                        if (spinnerCountry.selectedItemPosition != Spinner.INVALID_POSITION && spinnerCountry.selectedItemPosition < mCountriesResults!!.size) {
                            user.countryId = (mCountriesResults!![spinnerCountry.selectedItemPosition]!!.id)
                        }
                    }
                }
            }
        }

        // mapValues keeps the TreeMap's ascending id order, so ids 3 and 9 are sent as entries 3
        // then 9.
        user.setCustomFields(mSortedMapCustomFields?.mapValues { it.value.text.toString() })
        // Always true, because validateAndSend returns before this point when the switch is off.
        user.setPrivacyPolicyAccepted(true)

        // The social model from the arguments is sent as a one-element list.
        val socialModel: SocialModel? = arguments?.getParcelable(SOCIAL_MODEL_KEY)
        if (socialModel != null) {
            val list = ArrayList<SocialModel>(1)
            list.add(socialModel)
            user.setSocialModelsList(list)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, and nothing runs once the fragment has no
        // activity.
        if (resultCode != Activity.RESULT_OK)
            return

        activity ?: return

        when (requestCode) {
            ChooseImageHelper.REQUEST_CAMERA, ChooseImageHelper.REQUEST_GALLERY -> if (mChooseImageHelper != null) {
                // A null result from the helper keeps the previous path, so a cancelled pick does
                // not remove an existing avatar.
                mAvatarPath = mChooseImageHelper?.onActivityResult(requestCode, data) ?: mAvatarPath
                if (mAvatarPath != null) {
                    Glider.show(activity, File(mAvatarPath!!), ivAvatar)
                    ivAvatar.visibility = View.VISIBLE
                    changeButtonAvatarTitle()
                }
            }
            PhoneCodeChooserFragment.REQUEST_CODE -> {
                // A missing or empty code resets the label to the generic code text, and the phone
                // number is then sent without a prefix.
                mCurrentPhoneCode = data?.getStringExtra(PhoneCodeChooserFragment.ARG_PHONE_CODE)
                if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                    tvPhoneCode.text = mCurrentPhoneCode
                } else {
                    tvPhoneCode.setText(R.string.code)
                }
            }
            // An OK result from phone confirmation finishes sign-up the same way as a response
            // that needs no SMS.
            PhoneConfirmFragment.REQUEST_CODE -> moveToNextFragment()
        }
    }

    private fun changeButtonAvatarTitle() {
        // The title tells whether an avatar is set, so it changes after a pick and after a
        // removal.
        btnAvatar.text = if (mAvatarPath == null)
            getString(R.string.button_edit_text_add_avatar_title)
        else
            getString(R.string.button_edit_text_change_avatar_title)
    }

    private fun signUp(signUpModel: SignUpModel) {
        spiceManager.execute(SignUpRequest(signUpModel), object : BaseErrorRequestListener<RealmUser>(activity) {
            override fun onRequestSuccess(response: RealmUser?) {
                finishSignUp(response)
            }

            // Failure hides the progress bar and re-enables submit, then shows the server error
            // text when present and a generic message otherwise.
            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                progressBar.visibility = View.INVISIBLE
                btnSubmit.isEnabled = true
                if (errorResponse.error != null) {
                    errorResponse.showMultilineError(activity)
                } else {
                    Toaster.showError(activity, R.string.please_fix_errors_and_try_again)
                }
            }
        })
    }

    private fun finishSignUp(loginUserTokenResponse: RealmUser?) {
        // Guarded because the view, and with it progressBar, may already be gone when the response
        // arrives.
        if (progressBar != null) {
            progressBar.visibility = View.INVISIBLE
        }
        Toaster.showShort(activity, getString(R.string.registration_is_successful))
        // The success toast is shown even for a null response, which then ends the method here.
        if (loginUserTokenResponse == null) return
        if (loginUserTokenResponse.isSmsConfirmation) {
            // A user who needs SMS confirmation continues only after PhoneConfirmFragment returns
            // OK.
            PhoneConfirmFragment.startInActivityForResult(this)
        } else {
            moveToNextFragment()
        }
    }

    private fun moveToNextFragment() {
        val hostActivity = activity ?: return

        val fm = hostActivity.supportFragmentManager
        // Pops the login screen first, so the target fragment replaces what lay beneath it.
        fm.popBackStackImmediate()
        val args = arguments
        // Arguments made by newInstance are never null, so the gadget list appears only for an
        // instance created without it. A missing fragment name replaces nothing.
        if (args == null) {
            // commitAllowingStateLoss lets the commit go through even if the activity's state was
            // already saved when the response arrived.
            fm.beginTransaction().replace(R.id.container, GadgetListFragment.newInstance()).commitAllowingStateLoss()
        } else {
            val bundle = args.getBundle(LoginFragment.BUNDLE)
            val fragmentName = args.getString(LoginFragment.FRAGMENT)
            if (fragmentName != null) {
                fm.beginTransaction().replace(R.id.container, Fragment.instantiate(hostActivity, fragmentName, bundle)).commitAllowingStateLoss()
            }
        }
        (hostActivity as? LoginFragment.LoginListener)?.onLoginSuccess()
    }


    override fun onDestroyView() {
        // Removing the listener stops async country updates from touching the spinner after its
        // view is destroyed.
        mCountriesResults?.removeAllChangeListeners()
        super.onDestroyView()
    }

    companion object {

        const val SOCIAL_MODEL_KEY = "social_model_key"

        /**
         * These keys are matched against endUserFields keys both in initValidators and in
         * fillFields, so a new field needs a branch in both.
         */
        const val REG_FIELD_NAME = "name"
        const val REG_FIELD_LOGIN = "login"
        const val REG_FIELD_EMAIL = "email"
        const val REG_FIELD_GENDER = "gender"
        const val REG_FIELD_BIRTHDATE = "birthdate"
        const val REG_FIELD_AVATAR = "avatar"
        const val REG_FIELD_PHONE = "phone"
        const val REG_FIELD_REF_LINK = "referral_link"
        const val REG_FIELD_CONTACT_EMAIL = "contact_email"
        const val REG_FIELD_ZIP = "zip"
        const val REG_FIELD_CITY = "city"
        const val REG_FIELD_ADDRESS = "address"
        const val REG_FIELD_COUNTRY = "country_id"


        /**
         * Stores all three values even when null, so the returned fragment always has an arguments
         * bundle.
         */
        fun newInstance(fragmentNameAfterLogin: String?, fragmentBundleAfterLogin: Bundle?, socialModel: SocialModel?): LoginSignUpFragment {

            val args = Bundle()
            args.putBundle(LoginFragment.BUNDLE, fragmentBundleAfterLogin)
            args.putString(LoginFragment.FRAGMENT, fragmentNameAfterLogin)
            args.putParcelable(SOCIAL_MODEL_KEY, socialModel)

            val fragment = LoginSignUpFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Starts from the current moment and replaces only the year, month and day, so the result
         * keeps the current time of day. DatePicker and Calendar both count months from zero, so
         * month 2 stays March.
         */
        fun datePickerToDate(datePicker: DatePicker?): Long {
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.set(Calendar.YEAR, datePicker!!.year)
            calendar.set(Calendar.MONTH, datePicker.month)
            calendar.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)
            return calendar.timeInMillis
        }
    }
}

/*
 * Shows a form for creating, editing or removing a delivery address and returns the outcome to the
 * caller as an activity result. The launch arguments pick the mode: a passed location means edit
 * mode, and the cart flag decides whether required fields come from gadget settings. Fields can be
 * filled from the Places autocomplete overlay or from the device location via LocationChecker.
 * Saving or removing either returns the location at once or sends a network request whose listener
 * ends in setResult. setResult reads mResultCode, attaches the custom field values and finishes
 * the host activity.
 */
package com.lannoren.appmakerstorenative.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.CreateDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.network.request.RemoveDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.network.request.UpdateDeliveryLocationRequest
import com.lannoren.appmakerstorenative.data.realm.DeliveryCustomField
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.managers.LocationChecker
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedEditText
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.rengwuxian.materialedittext.MaterialEditText

/**
 * Also serves as the click listener for the search field, the navigation button and the delete
 * button, all dispatched in onClick.
 */
class DeliveryLocationFragment : BaseRealmGadgetFragment(), View.OnClickListener {

    private var mIsOpenedFromCart: Boolean = false
    private var mIsEditMode: Boolean = false
    /**
     * Set by saveDeliveryLocation or removeDeliveryLocation before any path reaches setResult,
     * which sends it as the activity result code and uses it to pick which location to return.
     */
    private var mResultCode: Int = 0

    /**
     * Non-null exactly when editing; supplies the id for update and remove requests and the
     * previously saved custom field values.
     */
    private var mDeliveryLocation: DeliveryLocation? = null
    /**
     * Starts empty and is replaced by unmanaged Realm copies in initCustomFields; setResult writes
     * the typed values into these objects and attaches the list to the returned location.
     */
    private var mCustomFields: List<DeliveryCustomField>? = ArrayList()
    /**
     * Keyed by custom field id; filled in generateCustomFields so setResult can read each field's
     * text back by id.
     */
    private val mCustomEditTextsMap = HashMap<Long, MaterialEditText>()

    /**
     * Both validators are created in initData and must exist before any makeFieldObligatory call,
     * which dereferences them with !!.
     */
    private var mMassValidator: METMassValidator? = null
    private var mEmptyValidator: METMassValidator.EmptyValidator? = null
    private lateinit var mLocationChecker: LocationChecker

    /**
     * Shared by the create, update and remove requests. On success the server's location goes to
     * setResult, though a remove result ignores it and returns mDeliveryLocation; on every finish
     * the progress indicator is stopped.
     */
    private val mRequestListener = object : BaseErrorRequestListener<DeliveryLocation>({ activity }) {
        override fun onRequestSuccess(deliveryLocation: DeliveryLocation?) {
            super.onRequestSuccess(deliveryLocation)
            setResult(deliveryLocation)
        }

        override fun onRequestFinished(success: Boolean) {
            super.onRequestFinished(success)
            stopProgress(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first because the edit-mode flag it sets is read by initViews, initData and
        // onActivityCreated.
        extractArgs()
        setHasOptionsMenu(true)
        // Needs an attached activity; the !! throws if the fragment is not attached yet.
        mLocationChecker = LocationChecker(activity!!)
    }

    private fun extractArgs() {
        arguments?.let { bundle ->
            mIsOpenedFromCart = bundle.getBoolean(ARG_IS_OPENED_FROM_CART)
            mDeliveryLocation = bundle.getParcelable(ARG_DELIVERY_LOCATION)
        }
        // Edit mode is inferred only from whether a location parcel was passed; a missing bundle
        // leaves both flags false, which means create mode.
        mIsEditMode = mDeliveryLocation != null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_delivery_address, container, false)
    }

    /**
     * Listeners are set, existing values are filled in, and then the validators and required
     * fields are set up, all against the inflated view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
        initViews()
        initData()
    }

    private fun initViews() {
        if (!mIsEditMode) {
            // Creating has nothing to delete, so the delete button is hidden.
            view!!.findViewById<ThemedButton>(R.id.btnDeleteAddress).visibility = View.GONE

        } else {
            view!!.findViewById<ThemedButton>(R.id.btnDeleteAddress).setOnClickListener(this)
            fillFieldsFromObject(mDeliveryLocation!!)
        }
    }

    private fun initData() {
        mMassValidator = METMassValidator()
        mEmptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))

        // From the cart, required fields and custom fields follow the gadget settings; otherwise
        // all eight standard fields are required and no custom fields are built.
        if (mIsOpenedFromCart) {
            initSettings()
        } else {
            makeFieldObligatory(OBLIGATORY_FIELD_ADDRESS)
            makeFieldObligatory(OBLIGATORY_FIELD_TITLE)
            makeFieldObligatory(OBLIGATORY_FIELD_COUNTRY)
            makeFieldObligatory(OBLIGATORY_FIELD_CITY)
            makeFieldObligatory(OBLIGATORY_FIELD_ZIPCODE)
            makeFieldObligatory(OBLIGATORY_FIELD_PHONE)
            makeFieldObligatory(OBLIGATORY_FIELD_COMPANY_NUMBER)
            makeFieldObligatory(OBLIGATORY_FIELD_REGION)
        }
    }

    private fun initSettings() {
        // With no gadget settings, no field is made required and no custom fields are added.
        getGadgetSettings()?.let { settings ->
            initObligatoryFields(settings)
            initCustomFields(settings)
        }
    }

    /**
     * Copies the eight standard properties of the edited location into their inputs; custom fields
     * are filled separately in generateCustomFields.
     */
    private fun fillFieldsFromObject(location: DeliveryLocation) {
        view!!.findViewById<ThemedEditText>(R.id.etAddress).setText(location.address)
        view!!.findViewById<ThemedEditText>(R.id.etRegion).setText(location.region)
        view!!.findViewById<ThemedEditText>(R.id.etZip).setText(location.zipcode)
        view!!.findViewById<ThemedEditText>(R.id.etPhone).setText(location.phone)
        view!!.findViewById<ThemedEditText>(R.id.etCountry).setText(location.country)
        view!!.findViewById<ThemedEditText>(R.id.etCompanyNumber).setText(location.companyNumber)
        view!!.findViewById<ThemedEditText>(R.id.etTitle).setText(location.title)
        view!!.findViewById<ThemedEditText>(R.id.etCity).setText(location.city)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (mIsEditMode) {
            ActionBarUtils.setTitle(activity, getString(R.string.edit_delivery_location))
        } else {
            ActionBarUtils.setTitle(activity, getString(R.string.add_delivery_location))
        }
    }

    private fun openAutocompleteActivity() {
        try {
            // The autocomplete activity requires Google Play Services to be available. The intent
            // builder checks this and throws an exception if it is not the case.
            val intent = PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(activity)
            // The chosen place comes back to onActivityResult under REQUEST_CODE_AUTOCOMPLETE.
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE)
        } catch (e: GooglePlayServicesRepairableException) {
            // Indicates that Google Play Services is either not installed or not up to date. Prompt
            // the user to correct the issue.
            GoogleApiAvailability.getInstance()
                    .getErrorDialog(activity, e.connectionStatusCode,
                            0 /* requestCode */).show()
        } catch (e: GooglePlayServicesNotAvailableException) {
            // Indicates that Google Play Services is not available and the problem is not easily
            // resolvable.
            val message = "Google Play Services is not available: " + GoogleApiAvailability.getInstance().getErrorString(e.errorCode)

            Log.e(TAG, message)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled autocomplete changes nothing. A return from the location settings screen
        // retries resolveCoordinates whatever its result code, so the enable prompt shows again if
        // both providers are still off.
        if (requestCode == REQUEST_CODE_AUTOCOMPLETE) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the intent carries the place; the !! throws if the data intent is
                // missing.
                setFieldsFromPlace(PlaceAutocomplete.getPlace(activity, data!!))
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                val status = PlaceAutocomplete.getStatus(activity, data!!)
                Log.e(TAG, "Error: Status = " + status.toString())
            }
        } else if (requestCode == REQUEST_CODE_GPS_SETTINGS) {
            resolveCoordinates()
        }
    }

    /**
     * Clears all eight fields first so values from an earlier pick do not mix with the new place;
     * only address, title and phone are then taken from it.
     */
    private fun setFieldsFromPlace(place: Place?) {
        clearFields()
        place?.let {
            view!!.findViewById<ThemedEditText>(R.id.etAddress).setText(place.address)
            view!!.findViewById<ThemedEditText>(R.id.etTitle).setText(place.name)
            view!!.findViewById<ThemedEditText>(R.id.etPhone).setText(place.phoneNumber)
        }
    }

    private fun clearFields() {
        view!!.findViewById<ThemedEditText>(R.id.etAddress).setText(null)
        view!!.findViewById<ThemedEditText>(R.id.etRegion).setText(null)
        view!!.findViewById<ThemedEditText>(R.id.etZip).setText(null)
        view!!.findViewById<ThemedEditText>(R.id.etPhone).setText(null)
        view!!.findViewById<ThemedEditText>(R.id.etCountry).setText(null)
        view!!.findViewById<ThemedEditText>(R.id.etCompanyNumber).setText(null)
        view!!.findViewById<ThemedEditText>(R.id.etTitle).setText(null)
        view!!.findViewById<ThemedEditText>(R.id.etCity).setText(null)
    }

    /**
     * Fills city, country, phone, zip and region from the geocoder result after clearing every
     * field, so title and company number end up empty.
     */
    private fun setFieldsFromGeocoderAddress(address: Address) {
        clearFields()
        view!!.findViewById<ThemedEditText>(R.id.etCity).setText(address.locality)
        view!!.findViewById<ThemedEditText>(R.id.etCountry).setText(address.countryName)
        view!!.findViewById<ThemedEditText>(R.id.etPhone).setText(address.phone)
        view!!.findViewById<ThemedEditText>(R.id.etZip).setText(address.postalCode)
        view!!.findViewById<ThemedEditText>(R.id.etRegion).setText(address.adminArea)

        // Joins street and number: thoroughfare "Main St" with subThoroughfare "12" gives "Main
        // St, 12". With no thoroughfare the address stays empty even if a number exists.
        var addressString = address.thoroughfare
        address.thoroughfare?.let {
            address.subThoroughfare?.let {
                addressString = "$addressString, ${address.subThoroughfare}"
            }
        }

        view!!.findViewById<ThemedEditText>(R.id.etAddress).setText(addressString)

    }

    private fun setListeners() {
        view!!.findViewById<TextView>(R.id.etSearchPlaces).setOnClickListener(this)
        view!!.findViewById<ImageButton>(R.id.btnNavigation).setOnClickListener(this)
        view!!.findViewById<ThemedButton>(R.id.btnDeleteAddress).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.etSearchPlaces -> openAutocompleteActivity()
            R.id.btnNavigation -> resolveCoordinates()
            R.id.btnDeleteAddress -> showRemoveAddressAlert()
        }
    }

    /**
     * Prefers the network provider over GPS. If neither is enabled, a dialog offers the location
     * settings screen; if no LocationManager is returned, nothing happens.
     */
    private fun resolveCoordinates() {
        val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

        locationManager?.let {
            when {
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> requestSingleLocationUpdate(LocationManager.NETWORK_PROVIDER)
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> requestSingleLocationUpdate(LocationManager.GPS_PROVIDER)
                else -> {
                    activity?.let { fragmentActivity ->
                        AlertDialog.Builder(fragmentActivity)
                                .setTitle(getString(R.string.setting))
                                .setMessage(getString(R.string.now_gps_off_enable_it))
                                .setNegativeButton(getString(R.string.cancel)) { dialog, which -> dialog.dismiss() }
                                .setPositiveButton(getString(R.string.ok)) { dialog, which ->
                                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    // Started on the fragment so the result reaches this
                                    // fragment's onActivityResult, which retries under
                                    // REQUEST_CODE_GPS_SETTINGS.
                                    this@DeliveryLocationFragment.startActivityForResult(intent, REQUEST_CODE_GPS_SETTINGS)
                                }
                                .show()
                    }
                }
            }
        }
    }

    private fun requestSingleLocationUpdate(provider: String) {

        // Replaces the checker's callback on every request, so only the latest request's callback
        // is called.
        mLocationChecker.setCallback(object : LocationChecker.LocationCheckerCallback {
            override fun onError() {
                stopProgress(false)
                showError()
            }

            override fun onAddressReceived(address: Address?) {
                // An address arriving after the fragment is detached is dropped, because filling
                // fields would need the view.
                if (isAdded) {
                    stopProgress(false)
                    if (address != null) {
                        setFieldsFromGeocoderAddress(address!!)
                    } else {
                        showError()
                    }
                }
            }

            override fun onLocationChanged(location: Location) {

            }
        })
        // Progress is started right after connecting and is stopped by onError or
        // onAddressReceived.
        mLocationChecker.connect(false, true)
        startProgress()
    }

    /**
     * Each stored tag is passed on to makeFieldObligatory; an empty or missing list leaves every
     * field optional.
     */
    private fun initObligatoryFields(settings: GadgetSettings) {
        //check normal fields
        if (!ListUtils.isEmpty(settings.locationObligatories)) {
            for (realmString in settings.locationObligatories) {
                val tag = realmString.value

                makeFieldObligatory(tag)
            }
        }
    }

    /**
     * Maps a settings tag to its input and label; a tag matching none of the eight constants is
     * ignored.
     */
    private fun makeFieldObligatory(tag: String) {
        when (tag) {
            OBLIGATORY_FIELD_ADDRESS -> makeFieldObligatory(view!!
                    .findViewById<ThemedEditText>(R.id.etAddress),
                    R.string.delivery_address)
            OBLIGATORY_FIELD_REGION -> makeFieldObligatory(view!!
                    .findViewById<ThemedEditText>(R.id.etRegion),
                    R.string.delivery_address_region)
            OBLIGATORY_FIELD_COMPANY_NUMBER -> makeFieldObligatory(view!!
                    .findViewById<ThemedEditText>(R.id.etCompanyNumber),
                    R.string.delivery_address_company_number)
            OBLIGATORY_FIELD_PHONE -> makeFieldObligatory(view!!
                    .findViewById<ThemedEditText>(R.id.etPhone),
                    R.string.delivery_address_phone)
            OBLIGATORY_FIELD_ZIPCODE -> makeFieldObligatory(view!!
                    .findViewById<ThemedEditText>(R.id.etZip),
                    R.string.delivery_address_zip)
            OBLIGATORY_FIELD_CITY -> makeFieldObligatory(view!!
                    .findViewById<ThemedEditText>(R.id.etCity),
                    R.string.delivery_address_city)
            OBLIGATORY_FIELD_COUNTRY -> makeFieldObligatory(view!!
                    .findViewById<ThemedEditText>(R.id.etCountry),
                    R.string.delivery_address_country)
            OBLIGATORY_FIELD_TITLE -> makeFieldObligatory(view!!
                    .findViewById<ThemedEditText>(R.id.etTitle),
                    R.string.delivery_address_title)
        }
    }

    /**
     * Adds the empty-value check, marks the label with an asterisk ("City" becomes "City *") and
     * makes the input visible.
     */
    private fun makeFieldObligatory(editText: MaterialEditText?, hint: String) {
        mMassValidator!!.add(editText, mEmptyValidator)
        editText!!.hint = "$hint *"
        editText.visibility = View.VISIBLE
    }

    /**
     * Looks up the label string and forwards to the String overload.
     */
    private fun makeFieldObligatory(editText: MaterialEditText?, @StringRes hintRes: Int) {
        val hint = getString(hintRes)
        makeFieldObligatory(editText, hint)
    }

    private fun initCustomFields(settings: GadgetSettings) {
        //check custom fields
        if (!ListUtils.isEmpty(settings.deliveryCustomFields)) {
            // copyFromRealm gives unmanaged copies, so setResult can later set their values
            // without a Realm write transaction.
            mCustomFields = realm.copyFromRealm(settings.deliveryCustomFields)
            generateCustomFields()
        }
    }

    private fun generateCustomFields() {
        // Clears the container first so running this again does not add duplicate inputs.
        view!!.findViewById<LinearLayout>(R.id.llCustomViewsContainer).removeAllViews()

        mCustomFields?.let {
            for (customField in mCustomFields!!) {

                // Each custom field gets a new input, registered in mCustomEditTextsMap under its
                // id so setResult can read it back.
                val editText = ThemedEditText(activity)
                mCustomEditTextsMap.put(customField.id, editText)

                editText.hint = customField.title
                view!!.findViewById<LinearLayout>(R.id.llCustomViewsContainer).addView(editText)

                if (customField.isObligatory) {
                    makeFieldObligatory(editText, customField.title)
                }

                // restore the value previously saved for this field, if any
                var value: DeliveryCustomField? = null
                // In edit mode the saved value is found by matching ids; with no match or no saved
                // list the input stays empty.
                if (mDeliveryLocation != null) {
                    val customLocationFields = mDeliveryLocation!!.customFields
                    if (customLocationFields != null) {
                        for (customLocationField in customLocationFields) {
                            if (customField.id == customLocationField.id) {
                                value = customLocationField
                                break
                            }
                        }
                    }
                }

                if (value != null) {
                    editText.setText(value!!.value)
                }
            }
        }
    }

    /**
     * Shared by the location failure paths: a checker error or a null geocoder address.
     */
    private fun showError() {
        Toaster.showError(activity, R.string.take_away_error_location)
    }

    /**
     * Removal only starts after the user confirms; cancel just closes the dialog.
     */
    private fun showRemoveAddressAlert() {
        AlertDialog.Builder(context!!)
                .setMessage(R.string.message_delivery_address_will_be_removed)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialog, which -> removeDeliveryLocation() }
                .show()

    }

    private fun removeDeliveryLocation() {
        // Set before branching because both branches end in setResult, which returns the original
        // mDeliveryLocation for this code.
        mResultCode = RESULT_CODE_REMOVE

        // With no stored token the removal is only reported to the caller; otherwise the server
        // removes it by id and the listener ends in setResult.
        if (TextUtils.isEmpty(UserToken.getStaticToken())) {//not authorized
            setResult(mDeliveryLocation)

        } else {//authorized, send remove request
            startProgress()

            val deliveryLocationId = mDeliveryLocation!!.id
            spiceManager.execute(RemoveDeliveryLocationRequest(deliveryLocationId), mRequestListener)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.delivery_location_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the save action is handled here; super still receives every item.
        when (item!!.itemId) {
            R.id.action_save -> saveDeliveryLocation()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveDeliveryLocation() {
        //an empty title falls back to the address
        val etTitle = view!!.findViewById<ThemedEditText>(R.id.etTitle)
        // Done before validation, so a required title passes when an address is present.
        if (etTitle.text.isBlank()) {
            etTitle.setText(view!!.findViewById<ThemedEditText>(R.id.etAddress).text)
        }

        // Stops on the first failed validation pass; nothing is sent and the screen stays open.
        if (!mMassValidator!!.validate()) {
            return
        }

        val deliveryLocation = updatedDeliveryLocation()

        // The code is chosen before branching because both the direct path and the request
        // listener end in setResult.
        if (mIsEditMode) {
            mResultCode = RESULT_CODE_UPDATE
        } else {
            mResultCode = RESULT_CODE_CREATE
        }

        // Without authorization the built location goes back to the caller directly; otherwise an
        // update uses the edited location's id, or a create request is sent.
        if (!UserToken.isAuthorized()) {//not authorized
            setResult(deliveryLocation)
        } else {//authorized, send request
            startProgress()

            if (mIsEditMode) {
                val deliveryLocationId = mDeliveryLocation!!.id
                spiceManager.execute(UpdateDeliveryLocationRequest(deliveryLocation, deliveryLocationId), mRequestListener)
            } else {
                spiceManager.execute(CreateDeliveryLocationRequest(deliveryLocation), mRequestListener)
            }
        }

    }

    /**
     * Builds a fresh location from the inputs; blank inputs leave their property unset rather than
     * storing empty text. No id is copied, which is why the update request takes the id
     * separately, and custom fields are attached later in setResult.
     */
    private fun updatedDeliveryLocation(): DeliveryLocation {
        val deliveryLocation = DeliveryLocation()


        if (!view!!.findViewById<ThemedEditText>(R.id.etAddress).text.isBlank()) {
            deliveryLocation.address = view!!.findViewById<ThemedEditText>(R.id.etAddress).text.toString()
        }

        if (!view!!.findViewById<ThemedEditText>(R.id.etCity).text.isBlank()) {
            deliveryLocation.city = view!!.findViewById<ThemedEditText>(R.id.etCity).text.toString()
        }

        if (!view!!.findViewById<ThemedEditText>(R.id.etCompanyNumber).text.isBlank()) {
            deliveryLocation.companyNumber = view!!.findViewById<ThemedEditText>(R.id.etCompanyNumber).text.toString()
        }

        if (!view!!.findViewById<ThemedEditText>(R.id.etCountry).text.isBlank()) {
            deliveryLocation.country = view!!.findViewById<ThemedEditText>(R.id.etCountry).text.toString()
        }

        if (!view!!.findViewById<ThemedEditText>(R.id.etPhone).text.isBlank()) {
            deliveryLocation.phone = view!!.findViewById<ThemedEditText>(R.id.etPhone).text.toString()
        }

        if (!view!!.findViewById<ThemedEditText>(R.id.etZip).text.isBlank()) {
            deliveryLocation.zipcode = view!!.findViewById<ThemedEditText>(R.id.etZip).text.toString()
        }

        if (!view!!.findViewById<ThemedEditText>(R.id.etRegion).text.isBlank()) {
            deliveryLocation.region = view!!.findViewById<ThemedEditText>(R.id.etRegion).text.toString()
        }

        if (!view!!.findViewById<ThemedEditText>(R.id.etTitle).text.isBlank()) {
            deliveryLocation.title = view!!.findViewById<ThemedEditText>(R.id.etTitle).text.toString()
        }

        return deliveryLocation
    }

    /**
     * Called either directly from save or remove, or from the request listener after the server
     * answers.
     */
    private fun setResult(deliveryLocation: DeliveryLocation?) {

        KeyboardUtil.hide(view)

        // For a removal the originally passed location is returned; otherwise it is the locally
        // built location or the server's response.
        val resultLocation = if (mResultCode == RESULT_CODE_REMOVE) mDeliveryLocation else deliveryLocation

        // Copies each custom input's current text into its field object by id; fields without an
        // input keep their value.
        if (mCustomFields != null) {
            for (customField in mCustomFields!!) {
                mCustomEditTextsMap[customField.id]?.let {
                    customField.value = it.text.toString()
                }
            }
        }

        val intent = Intent()
        // Attaches the custom fields to the returned location, then sends it with mResultCode and
        // closes the host activity.
        resultLocation!!.customFields = mCustomFields
        intent.putExtra(ARG_DELIVERY_LOCATION, resultLocation)
        activity?.setResult(mResultCode, intent)
        activity?.finish()
    }

    companion object {
        /**
         * Tag used for the Places error log lines.
         */
        val TAG = "TakeAwayCartFragment"
        /**
         * Result codes the caller receives in onActivityResult to tell update, create and remove
         * apart.
         */
        val RESULT_CODE_UPDATE = 3
        val RESULT_CODE_CREATE = 4
        val RESULT_CODE_REMOVE = 5
        /**
         * Request code used by startInActivityForResult, so the calling fragment sees this code
         * with the result.
         */
        val REQUEST_CODE = 45
        /**
         * Internal request codes checked in onActivityResult for the autocomplete overlay and the
         * location settings screen.
         */
        private val REQUEST_CODE_AUTOCOMPLETE = 23
        private val REQUEST_CODE_GPS_SETTINGS = 1
        /**
         * Key for the location both in the launch arguments and in the result intent.
         */
        val ARG_DELIVERY_LOCATION = "delivery_location_arg"
        val ARG_IS_OPENED_FROM_CART = "is_opened_from_cart"
        /**
         * Tags matched against the values in the gadget settings' locationObligatories list.
         */
        val OBLIGATORY_FIELD_TITLE = "title"
        val OBLIGATORY_FIELD_COUNTRY = "country"
        val OBLIGATORY_FIELD_CITY = "city"
        val OBLIGATORY_FIELD_ADDRESS = "address"
        val OBLIGATORY_FIELD_ZIPCODE = "zipcode"
        val OBLIGATORY_FIELD_PHONE = "phone"
        val OBLIGATORY_FIELD_COMPANY_NUMBER = "company_number"
        val OBLIGATORY_FIELD_REGION = "region"

        /**
         * Opens this fragment inside ThemedActivity for a result. The gadget id goes under the
         * base class key, and a null location opens the form in create mode.
         */
        fun startInActivityForResult(fragment: Fragment, gadgetId: Long, deliveryLocation: DeliveryLocation?, isOpenedFromCart: Boolean) {
            val args = Bundle()
            args.putLong(BaseRealmGadgetFragment.ARG_GADGET_ID, gadgetId)
            args.putParcelable(ARG_DELIVERY_LOCATION, deliveryLocation)
            args.putBoolean(ARG_IS_OPENED_FROM_CART, isOpenedFromCart)

            fragment.startActivityForResult(ThemedActivity.getStartIntent(fragment.activity!!, DeliveryLocationFragment::class.java.name, args), REQUEST_CODE)
        }
    }


}

/*
 * Lets the customer choose pickup or delivery for a take-away order and, for delivery, a saved
 * address, then hands that choice to the target fragment. onCreate copies the required-field names
 * and custom field definitions from the gadget settings. The view then restores any initial choice
 * from the arguments, and mAdapter holds both the address list and the current selection. Each
 * button tap changes mCurrentDeliveryType, and checkViewsVisibility redraws the check marks,
 * address area and buttons from that value and the adapter state. Continue checks the type, the
 * address and its required fields, and then either opens the address editor or sends an Intent to
 * the DeliveryChooserListener target and pops the back stack.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.DeliveryLocationsAdapter
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.DeliveryLocationsRequest
import com.lannoren.appmakerstorenative.data.realm.DeliveryCustomField
import com.lannoren.appmakerstorenative.data.realm.RealmString
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment.Companion.OBLIGATORY_FIELD_ADDRESS
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment.Companion.OBLIGATORY_FIELD_CITY
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment.Companion.OBLIGATORY_FIELD_COMPANY_NUMBER
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment.Companion.OBLIGATORY_FIELD_COUNTRY
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment.Companion.OBLIGATORY_FIELD_PHONE
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment.Companion.OBLIGATORY_FIELD_REGION
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment.Companion.OBLIGATORY_FIELD_TITLE
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment.Companion.OBLIGATORY_FIELD_ZIPCODE
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton

/**
 * State is split between mCurrentDeliveryType here and mAdapter's data and selectedLocation, and
 * most methods read both.
 */
class TakeAwayDeliveryChooserFragment : BaseRealmGadgetFragment(), View.OnClickListener {

    /**
     * Holds TYPE_NONE, TYPE_PICKUP or TYPE_DELIVERY. It starts at TYPE_NONE, so the first
     * setCurrentDeliveryType call from restoreLastState sets the type instead of toggling it off.
     */
    private var mCurrentDeliveryType: Int = TYPE_NONE
    /**
     * Created only once, in initRecyclerView, and reused when the view is recreated. It stays null
     * until the first onViewCreated, which is why every use goes through a safe call.
     */
    private var mAdapter: DeliveryLocationsAdapter? = null

    /**
     * Address field names that must be filled before continuing. It stays null when the settings
     * list none, and that switches the check off.
     */
    private var mObligatoryFields: List<RealmString>? = null
    /**
     * Custom field definitions from the settings; only those flagged isObligatory are enforced in
     * emptyObligatoryFieldLabels.
     */
    private var mCustomFields: List<DeliveryCustomField>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadSettings()
    }

    private fun loadSettings() {
        getGadgetSettings()?.let {
            if (!ListUtils.isEmpty(it.getLocationObligatories())) {
                // copyFromRealm returns detached copies, so these lists can be read later without
                // touching the Realm instance.
                mObligatoryFields = realm.copyFromRealm(it.getLocationObligatories())
            }
            if (!ListUtils.isEmpty(it.getDeliveryCustomFields())) {
                mCustomFields = realm.copyFromRealm(it.getDeliveryCustomFields())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When no view is returned, onViewCreated, with its getView()!! calls, does not run for
        // this pass.
        if (isPoppingBackStack) return null
        return inflater.inflate(R.layout.fragment_take_away_delivery_chooser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()!!.findViewById<ThemedButton>(R.id.btnContinue).setOnClickListener(this)
        getView()!!.findViewById<ThemedButton>(R.id.btnCreateLocation).setOnClickListener(this)
        getView()!!.findViewById<ThemedButton>(R.id.btnDeliveryType).setOnClickListener(this)
        getView()!!.findViewById<ThemedButton>(R.id.btnPickupType).setOnClickListener(this)
        // initRecyclerView has to come first because restoreLastState writes data and the
        // selection into mAdapter.
        initRecyclerView()
        restoreLastState()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.take_away_delivery_type))
    }

    private fun restoreLastState() {
        arguments?.let {
            // Arguments carry the type as the strings "pick_up" or "delivery". Any other value, or
            // null, leaves the type at TYPE_NONE.
            when (it.getString(ARG_DELIVERY_TYPE)) {
                "pick_up" -> {
                    setCurrentDeliveryType(TYPE_PICKUP)
                }
                "delivery" -> {
                    setCurrentDeliveryType(TYPE_DELIVERY)
                    val selectedLocation = it.getParcelable<DeliveryLocation>(ARG_DELIVERY_LOCATION)
                    selectedLocation?.let { location ->
                        if (!UserToken.isAuthorized()) {
                            val locations = DeliveryLocation.DeliveryLocationList()
                            locations.add(location)
                            mAdapter?.data = locations
                        }
                        selectLocation(location)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Called for adapter clicks, restored arguments, editor results and auto-selection. It shows
     * the address area, the details and the continue button without checking the current type.
     */
    private fun selectLocation(location: DeliveryLocation?) {
        mAdapter?.selectedLocation = location
        view!!.findViewById<NestedScrollView>(R.id.scrollViewAddresses).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.rlDetailsContainer).visibility = View.VISIBLE
        view!!.findViewById<ThemedButton>(R.id.btnContinue).visibility = View.VISIBLE
        setDeliveryDetails(location)
    }

    private fun setDeliveryDetails(location: DeliveryLocation?) {
        location ?: return
        // Tapping the details text opens the editor for this exact location, so it can be
        // corrected in place.
        view!!.findViewById<TextView>(R.id.tvDeliveryDetails).setOnClickListener {
            startDeliveryLocationFragment(location)
        }
        val builder = DetailsBuilder()
        builder.add(R.string.delivery_address_title, location.title)
                .add(R.string.delivery_address, location.address)
                .add(R.string.delivery_address_city, location.city)
                .add(R.string.delivery_address_region, location.region)
                .add(R.string.delivery_address_country, location.country)
                .add(R.string.delivery_address_zip, location.zipcode)
                .add(R.string.delivery_address_phone, location.phone)
                .add(R.string.delivery_address_company_number, location.companyNumber)

        // Custom fields follow the fixed fields in their list order, and each field's own title
        // serves as its label.
        location.customFields?.let {
            for (customField in it) {
                builder.add(customField.title, customField.value)
            }
        }
        view!!.findViewById<TextView>(R.id.tvDeliveryDetails).text = builder.text()
    }

    private inner class DetailsBuilder {
        private val sb = StringBuilder()

        fun text() = sb.toString()

        fun add(labelResId: Int, value: String?) = add(getString(labelResId), value)

        /**
         * Empty or null values are skipped, and a newline is added only between entries. Example:
         * a title "Home", an empty address and the city "Riga" give "<title label>: Home\n<city
         * label>: Riga".
         */
        fun add(label: String, value: String?): DetailsBuilder {
            if (!TextUtils.isEmpty(value)) {
                if (sb.isNotEmpty()) {
                    sb.append("\n")
                }
                sb.append(label)
                sb.append(": ")
                sb.append(value)
            }
            return this
        }

    }

    private fun initRecyclerView() {
        if (mAdapter == null) {
            // The adapter reports a tapped row through selectLocation.
            mAdapter = DeliveryLocationsAdapter(activity!!, ::selectLocation)
        }
        view!!.findViewById<RecyclerView>(R.id.rvDeliveryLocations).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = mAdapter
            isNestedScrollingEnabled = false
        }
        // Only authorized users get a server list. Others see the location from the arguments or
        // one created in the editor.
        if (UserToken.isAuthorized()) {
            fetchDeliveryLocations()
        }
    }

    private fun fetchDeliveryLocations() {
        spiceManager.execute(DeliveryLocationsRequest(), object : RequestListener<DeliveryLocation.DeliveryLocationList> {

            override fun onRequestSuccess(response: DeliveryLocation.DeliveryLocationList?) {
                // Replaces the whole list and then redraws. With a null or empty response in
                // delivery mode, the address header and the continue button are hidden.
                mAdapter?.data = response
                checkViewsVisibility()
            }

            override fun onRequestFailure(throwable: Throwable) {
                // The current list and selection are left as they were on failure.
                showError(R.string.error_request_error)
            }

        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnPickupType -> setCurrentDeliveryType(TYPE_PICKUP)
            R.id.btnDeliveryType -> setCurrentDeliveryType(TYPE_DELIVERY)
            R.id.btnContinue -> sendResult()
            // Passing null opens the editor to create a new location.
            R.id.btnCreateLocation -> startDeliveryLocationFragment(null)
        }
    }

    private fun setCurrentDeliveryType(type: Int) {
        // Tapping the active type again clears it. Example: in delivery mode, tapping delivery
        // gives TYPE_NONE, and the check below then clears the selection.
        mCurrentDeliveryType = if (mCurrentDeliveryType == type) {
            TYPE_NONE
        } else {
            type
        }

        // When the type is not delivery, the selection is cleared. A pickup result therefore
        // carries a null location, and the required-field check has nothing to inspect.
        if (mCurrentDeliveryType != TYPE_DELIVERY) {
            mAdapter?.selectedLocation = null
        }

        checkViewsVisibility()
    }

    private fun autoSelectOneLocation(): Boolean {
        // The count is -1 when there is no adapter or no data. Only exactly one location triggers
        // auto-selection.
        val availableLocationsCount = mAdapter?.data?.size ?: -1
        if (availableLocationsCount == 1) {
            selectLocation(mAdapter?.data?.first())
            return true
        }
        return false
    }

    private fun sendResult() {
        // The checks run in order: type chosen, then address chosen, then required fields filled.
        // The result is sent only when all three pass.
        if (mCurrentDeliveryType == TYPE_NONE) {
            showError(R.string.delivery_type_is_not_selected)
            return
        }

        if (mCurrentDeliveryType == TYPE_DELIVERY && mAdapter?.selectedLocation == null) {
            // The method returns even after an auto-selection succeeds. The user sees the details
            // first and has to press continue again.
            if (!autoSelectOneLocation()) {
                showError(R.string.delivery_location_is_not_selected)
            }
            return
        }

        // An empty string means nothing is missing. For pickup this is always the case, because
        // the selection was cleared.
        val emptyFieldLabels = emptyObligatoryFieldLabels()
        if (emptyFieldLabels.isNotEmpty()) {
            showEditLocationDialog(emptyFieldLabels)
            return
        }

        val result = Intent()
        // The result carries the int TYPE constant, not the strings that the arguments use.
        result.putExtra(ARG_DELIVERY_TYPE, mCurrentDeliveryType)
        result.putExtra(ARG_DELIVERY_LOCATION, mAdapter?.selectedLocation)

        (targetFragment as? DeliveryChooserListener)?.onDeliveryChosen(result)
        // The target fragment gets the result before this fragment leaves the back stack.
        fragmentManager?.popBackStack()
    }

    /**
     * Each missing field adds "\n" plus its label. Example: required address and phone with only
     * the phone empty give "\n<phone label>".
     */
    private fun emptyObligatoryFieldLabels(): String {
        val builder = StringBuilder()
        val location = mAdapter?.selectedLocation
        if (mObligatoryFields != null && location != null) {
            mObligatoryFields?.let {
                val fieldNames = it.map { it.value }
                for (fieldName in fieldNames) {
                    // Names that match none of the constants are ignored.
                    when (fieldName) {
                        OBLIGATORY_FIELD_ADDRESS -> appendStringToBuilder(builder, R.string.delivery_address, location.address)
                        OBLIGATORY_FIELD_TITLE -> appendStringToBuilder(builder, R.string.delivery_address_title, location.title)
                        OBLIGATORY_FIELD_COUNTRY -> appendStringToBuilder(builder, R.string.delivery_address_country, location.country)
                        OBLIGATORY_FIELD_CITY -> appendStringToBuilder(builder, R.string.delivery_address_city, location.city)
                        OBLIGATORY_FIELD_ZIPCODE -> appendStringToBuilder(builder, R.string.delivery_address_zip, location.zipcode)
                        OBLIGATORY_FIELD_PHONE -> appendStringToBuilder(builder, R.string.delivery_address_phone, location.phone)
                        OBLIGATORY_FIELD_COMPANY_NUMBER -> appendStringToBuilder(builder, R.string.delivery_address_company_number, location.companyNumber)
                        OBLIGATORY_FIELD_REGION -> appendStringToBuilder(builder, R.string.delivery_address_region, location.region)
                    }
                }
            }
            mCustomFields?.let {
                // A custom field counts as missing when it is obligatory and the location has no
                // entry with the same title and a non-empty value.
                for (customField in it.filter {it.isObligatory && !isDeliveryLocationContainsCustomField(it.title)}) {
                    builder.append("\n").append(customField.title)
                }
            }
        }
        return builder.toString()
    }

    private fun appendStringToBuilder(builder: StringBuilder, stringResId: Int, checkString: String?) {
        // A null string and an empty string both count as missing.
        if (TextUtils.isEmpty(checkString)) {
            builder.append("\n").append(getString(stringResId))
        }
    }

    private fun isDeliveryLocationContainsCustomField(key: String?): Boolean {
        val location = mAdapter?.selectedLocation ?: return false
        location.customFields?.let {
            for (field in it) {
                // Matching uses the exact title. An entry that exists but has an empty value still
                // counts as missing.
                if (field.title == key && !TextUtils.isEmpty(field.value)) {
                    return true
                }
            }
        }
        return false
    }

    private fun showEditLocationDialog(emptyObligatoryFieldLabels: String) {
        AlertDialog.Builder(activity!!)
                .setMessage(getString(R.string.error_delivery_fields_cant_be_blank) + emptyObligatoryFieldLabels)
                .setPositiveButton(android.R.string.ok
                ) { dialog, which -> startDeliveryLocationFragment(mAdapter?.selectedLocation) }
                .setNegativeButton(android.R.string.cancel) { dialog, which -> dialog.dismiss() }
                .show()
    }

    private fun startDeliveryLocationFragment(location: DeliveryLocation?) {
        // The editor's answer comes back through onActivityResult with
        // DeliveryLocationFragment.REQUEST_CODE.
        DeliveryLocationFragment.startInActivityForResult(this, gadgetId, location, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == DeliveryLocationFragment.REQUEST_CODE) {
            // The adapter gets the result before the selection is adjusted here.
            mAdapter?.processActivityResult(resultCode, data)
            // After a removal the selection is dropped. Otherwise, a returned location becomes the
            // new selection.
            if (resultCode == DeliveryLocationFragment.RESULT_CODE_REMOVE) {
                mAdapter?.selectedLocation = null
            } else if (data?.hasExtra(DeliveryLocationFragment.ARG_DELIVERY_LOCATION) == true) {
                val selectedDeliveryLocation = data.getParcelableExtra<DeliveryLocation>(DeliveryLocationFragment.ARG_DELIVERY_LOCATION)
                selectLocation(selectedDeliveryLocation)
            }
            // After an edit or a removal, if exactly one address is left, it is selected
            // automatically.
            autoSelectOneLocation()
            checkViewsVisibility()
        }

    }

    /**
     * Recomputes the visibility of every control from mCurrentDeliveryType and the adapter state,
     * and needs a live view because of view!!.
     */
    private fun checkViewsVisibility() {
        when (mCurrentDeliveryType) {
            TYPE_PICKUP -> {
                view!!.findViewById<ImageView>(R.id.ivPickupCheck).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.ivDeliveryCheck).visibility = View.INVISIBLE
                view!!.findViewById<NestedScrollView>(R.id.scrollViewAddresses).visibility = View.GONE
                view!!.findViewById<ThemedButton>(R.id.btnContinue).visibility = View.VISIBLE
                view!!.findViewById<ThemedButton>(R.id.btnCreateLocation).visibility = View.GONE
            }
            TYPE_DELIVERY -> {
                view!!.findViewById<ImageView>(R.id.ivDeliveryCheck).visibility = View.VISIBLE
                view!!.findViewById<ImageView>(R.id.ivPickupCheck).visibility = View.INVISIBLE
                view!!.findViewById<NestedScrollView>(R.id.scrollViewAddresses).visibility = View.VISIBLE
                view!!.findViewById<ThemedButton>(R.id.btnCreateLocation).visibility = View.VISIBLE
                // The details container is shown only when a location is selected.
                if (mAdapter?.selectedLocation == null) {
                    view!!.findViewById<LinearLayout>(R.id.rlDetailsContainer).visibility = View.GONE
                } else {
                    view!!.findViewById<LinearLayout>(R.id.rlDetailsContainer).visibility = View.VISIBLE
                }
                // In delivery mode, continue appears only when the list has at least one address.
                if (mAdapter?.data != null && mAdapter?.data?.isNotEmpty()!!) {
                    view!!.findViewById<TextView>(R.id.tvAddresses).visibility = View.VISIBLE
                    view!!.findViewById<ThemedButton>(R.id.btnContinue).visibility = View.VISIBLE
                } else {
                    view!!.findViewById<TextView>(R.id.tvAddresses).visibility = View.GONE
                    view!!.findViewById<ThemedButton>(R.id.btnContinue).visibility = View.GONE
                }
            }
            TYPE_NONE -> {
                view!!.findViewById<ImageView>(R.id.ivDeliveryCheck).visibility = View.INVISIBLE
                view!!.findViewById<ImageView>(R.id.ivPickupCheck).visibility = View.INVISIBLE
                view!!.findViewById<NestedScrollView>(R.id.scrollViewAddresses).visibility = View.GONE
                view!!.findViewById<ThemedButton>(R.id.btnContinue).visibility = View.GONE
                view!!.findViewById<ThemedButton>(R.id.btnCreateLocation).visibility = View.GONE
            }
        }
    }

    companion object {
        const val ARG_DELIVERY_TYPE = "arg_delivery_type"
        const val ARG_DELIVERY_LOCATION = "arg_delivery_location"
        /**
         * These ints are stored in mCurrentDeliveryType and written into the result Intent.
         */
        const val TYPE_NONE = 0
        const val TYPE_PICKUP = 1
        const val TYPE_DELIVERY = 2

        /**
         * initDeliveryType uses the "pick_up" and "delivery" strings that restoreLastState reads.
         * initLocation is applied only together with "delivery".
         */
        fun newInstance(gadgetId: Long, initDeliveryType: String?, initLocation: DeliveryLocation?): TakeAwayDeliveryChooserFragment {
            val fragment = TakeAwayDeliveryChooserFragment()
            val bundle = Bundle()
            // "gadget_id" is the key the base gadget fragment is expected to read gadgetId from.
            bundle.putLong(ARG_GADGET_ID, gadgetId)
            bundle.putString(ARG_DELIVERY_TYPE, initDeliveryType)
            bundle.putParcelable(ARG_DELIVERY_LOCATION, initLocation)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Implemented by the target fragment. A non-null Intent holds ARG_DELIVERY_TYPE and
     * ARG_DELIVERY_LOCATION.
     */
    interface DeliveryChooserListener {
        fun onDeliveryChosen(intent: Intent?)
    }

    override fun onDestroy() {
        (targetFragment as? DeliveryChooserListener)?.onDeliveryChosen(null)
        super.onDestroy()
    }

}

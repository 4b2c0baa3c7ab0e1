/*
 * Builds a data-entry form from one gadget's stored items, shows it, and posts the filled values
 * to the server. onViewCreated wires the buttons, loads the gadget header and the
 * conditional-logic rules, and sets the token. onViewStateRestored then builds one BaseForm per
 * item in position order, fills in values kept from an earlier submit, then values from saved
 * instance state, and applies the visibility rules. Select and multiselect edits re-run those
 * rules, while image and location fields call back here for the picker and GPS. After a successful
 * send, keep-after-submit values are written to Realm under gadget id and token, and the form is
 * rebuilt.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.FormEditorSendRequest
import com.lannoren.appmakerstorenative.data.realm.ConditionalLogicFormEditor
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.BaseForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.DateSelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.ImageSelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.InputForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.LocationSelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.MultiselectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.SelectForm
import com.lannoren.appmakerstorenative.gadgets.form_editor.generator.StopWatchForm
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.managers.LocationChecker
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.setTextOrHide
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedCheckBox
import com.bumptech.glide.Glide

import io.realm.Realm

/**
 * Fragment that owns the generated forms, routes button clicks, activity results and permission
 * results to them, and sends the collected fields through spiceManager.
 */
class FormEditorMainFragment : BaseRealmGadgetFragment(), View.OnClickListener {
    companion object {
        const val NOTHING_SELECTED = -1L
        /**
         * Request code for the system location settings screen; onActivityResult matches it but
         * takes no action.
         */
        const val REQUEST_CODE_GPS_SETTINGS = 1122
        /**
         * Element type strings matched against RealmFormEditorItem.elementType in
         * generateFormViews; textarea and input both become an InputForm, and an item of any other
         * type gets no field.
         */
        const val INPUT = "input"
        const val TEXTAREA = "textarea"
        const val DATESELECT = "dateselect"
        const val IMAGE = "image"
        const val STOP_WATCH = "stopwatch"
        const val MULTISELECT = "multiselect"
        const val SELECT = "select"
        const val LOCATION = "location"
    }

    /**
     * Forms in display order, rebuilt by generateFormViews; saving, restoring, validation,
     * visibility and sending all iterate this list.
     */
    private val mFormItems = arrayListOf<BaseForm>()
    private val mConditionalLogicManager: ConditionalLogicManager = ConditionalLogicManager()
    /**
     * The image form whose picker was opened last; the next camera or gallery result is loaded
     * into it.
     */
    private var mImageSelectForm: ImageSelectForm? = null
    /**
     * Combined with gadgetId to select this user's rows of FormEditorItemKeep.
     */
    private var mToken: String? = null
    private var mTitle: String? = null
    private var mChooseImageHelper: ChooseImageHelper? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_formeditor_main, container, false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper may be waiting on a camera or storage permission before it can continue
        // choosing an image.
        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The send-copy box stays hidden for guests; sendData checks the same condition before
        // adding the flag.
        if (UserToken.isAuthorized()) {
            view.findViewById<ThemedCheckBox>(R.id.chbSendCopy).visibility = View.VISIBLE
        }
        view.findViewById<ThemedButton>(R.id.btnReset).setOnClickListener(this)
        view.findViewById<ThemedButton>(R.id.btnSend).setOnClickListener(this)
        view.findViewById<ThemedButton>(R.id.btnCancel).setOnClickListener(this)
        mChooseImageHelper = ChooseImageHelper(this)
        initRootSubgadgets()
        setDefaultTitle()
        // The token must be set before onViewStateRestored builds the forms, because
        // restoreItemValues queries by it.
        initToken()
        initGadgetData()
    }


    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Forms are built here rather than in onViewCreated so instance-state values can be
        // applied right after, overriding any kept values restored inside generateFormViews.
        generateFormViews()
        restoreFormsSavedInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveFormsInstanceState(outState)
    }

    private fun initToken() {
        // unauthorized users share a fixed token for the locally kept values
        mToken = UserToken.getStaticToken() ?: "swikwu8jbendj6"
    }

    private fun initGadgetData() {
        // Without a gadget neither header nor rules are loaded, so the conditional-logic manager
        // keeps its previous map.
        val gadget = realmGadget ?: return
        val info = gadget.formEditorInfo
        if (info != null) {
            view!!.findViewById<TextView>(R.id.tvTitle)?.setTextOrHide(info.title)
            val description = info.description
            if (description != null) {
                view!!.findViewById<CustomWebView>(R.id.webViewDescription).loadData(description)
            }
        }
        mTitle = gadget.title
        Glide.with(activity)
                .load(gadget.formEditorPhoto?.original)
                .asBitmap()
                .transform(LogoTransformation(activity))
                .into(view!!.findViewById<ImageView>(R.id.ivPicture))

        var conditionalLogicMap: Map<Long?, ConditionalLogicFormEditor>? = null
        gadget.conditionalLogicContainer?.conditionalLogicFormEditorArrayList?.let {
            // Maps rule id to an unmanaged copy of the rule; associateBy keeps the last rule when
            // two share an id, and the map stays null when the container or its list is absent.
            conditionalLogicMap = it.associateBy({ it.id }, { realm.copyFromRealm(it) })
        }
        mConditionalLogicManager.setConditionalLogicMap(conditionalLogicMap)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> activity?.onBackPressed()
            R.id.btnReset -> showResetFormAlert()
            R.id.btnSend -> sendData()
        }
    }

    private fun showResetFormAlert() {
        AlertDialog.Builder(activity!!)
                .setTitle(mTitle)
                .setMessage(R.string.form_editor_reset_message)
                .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(android.R.string.ok) { _, _ -> generateFormViews() }
                .show()
    }

    private fun getFormEditorItems(): List<RealmFormEditorItem> {
        // Returns unmanaged copies of this gadget's items sorted by ascending position, which sets
        // the display order.
        return realm.copyFromRealm(realm.where(RealmFormEditorItem::class.java).equalTo("gadgetId", gadgetId).sort("position").findAll())
    }

    private fun generateFormViews() {
        // Old forms are destroyed before the list is cleared so each one receives destroy.
        destroyFormsInternally()
        val activity = activity ?: return
        mFormItems.clear()
        getFormEditorItems().forEach {
            val form: BaseForm? = when (it.elementType) {
                MULTISELECT -> {
                    // Select and multiselect get a callback so a change in selection re-evaluates
                    // which forms are visible.
                    MultiselectForm(it, activity, { initItemsConditionalLogic() })
                }

                STOP_WATCH -> {
                    StopWatchForm(it, activity)
                }

                DATESELECT -> {
                    DateSelectForm(it, activity)
                }

                SELECT -> {
                    SelectForm(it, activity, { initItemsConditionalLogic() })
                }

                IMAGE -> {
                    ImageSelectForm(it, activity, {
                        // Remember which image form asked, because onActivityResult cannot tell
                        // which field started the picker.
                        mImageSelectForm = it
                        mChooseImageHelper?.selectImage()
                    })
                }

                TEXTAREA, INPUT -> {
                    InputForm(it, activity)
                }

                LOCATION -> {
                    // Location lookup is handed to setCurrentLocation along with the form and its
                    // callback.
                    LocationSelectForm(it, activity, { locationForm, callback -> setCurrentLocation(locationForm, callback) })
                }

                else -> {
                    null
                }
            }
            if (form != null) {
                mFormItems.add(form)
                form.createView(view!!.findViewById(R.id.llGadget))
            }
        }
        // Order matters: views are attached first, then kept values are filled in, then
        // conditional logic runs, since restored selections can change what is visible.
        addViewsToContainer()
        restoreItemValues()
        initItemsConditionalLogic()
    }

    private fun addViewsToContainer() {
        // Clears the views of the previous build so a reset or resend does not duplicate fields.
        view!!.findViewById<LinearLayout>(R.id.llGadget).removeAllViews()
        mFormItems.forEach {
            view!!.findViewById<LinearLayout>(R.id.llGadget).addView(it.getRootView())
        }
    }

    private fun restoreFormsSavedInstanceState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            mFormItems.forEach {
                val value = savedInstanceState.getString(getSaveInstanceKey(it))
                // Empty or missing saved values are skipped, leaving whatever the form already
                // holds.
                if (!value.isNullOrEmpty()) {
                    it.restoreValue(value)
                }
            }
            // Restored selections can change visibility, so the rules are re-applied, but only
            // when a bundle was given.
            initItemsConditionalLogic()
        }
    }

    private fun saveFormsInstanceState(outState: Bundle) {
        mFormItems.forEach {
            val value = it.getValueToSave()
            if (!value.isNullOrEmpty()) {
                outState.putString(getSaveInstanceKey(it), value)
            }
        }
    }

    private fun getSaveInstanceKey(form: BaseForm): String {
        // Element type followed by item id, for example "input" and id 12 give "input12"; the type
        // prefix keeps keys apart only as far as the ids differ.
        return form.item.elementType + form.item.id
    }

    private fun restoreItemValues() {
        // Builds a map from field id to stored value for this gadget and token; for repeated field
        // ids the last row wins.
        val valuesMap = realm.where(FormEditorItemKeep::class.java)
                .equalTo("gadgetId", gadgetId)
                .equalTo("token", mToken)
                .findAll()
                .associateBy({ it.fieldId }, { it.value })
        // Only fields flagged keep-after-submit take a stored value; other fields keep what the
        // form holds.
        mFormItems.filter { it.item.isKeepAfterSubmit }.forEach {
            val value = valuesMap.get(it.item.id)
            if (!value.isNullOrEmpty()) {
                it.restoreValue(value)
            }
        }
    }

    private fun initItemsConditionalLogic() {
        mConditionalLogicManager.validateFormItems(mFormItems)
        checkFormsVisibility()
    }


    private fun checkFormsVisibility() {
        // Relies on createView having run for each form, since the root view is force-unwrapped;
        // hidden forms take no space.
        mFormItems.forEach { it.getRootView()!!.visibility = if (it.isShow()) View.VISIBLE else View.GONE }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Non-OK results are ignored, so a cancelled picker leaves the image form unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // nothing to do after returning from the GPS settings
                REQUEST_CODE_GPS_SETTINGS -> {
                }
                ChooseImageHelper.REQUEST_CAMERA, ChooseImageHelper.REQUEST_GALLERY ->
                    mChooseImageHelper?.onActivityResult(requestCode, data)?.let {
                        mImageSelectForm?.loadImage(it)
                    }
            }
        }
    }

    private fun sendData() {
        if (!CheckInternetConnection.isConnected(activity)) {
            return
        }
        // Only shown mandatory forms are checked; one hidden by conditional logic cannot be filled
        // and is not sent.
        if (mFormItems.any { it.isShow() && it.item.isMandatory && !it.isValid() }) {
            showErrorAlert()
            return
        }
        val fields = mutableMapOf<String, String>()
        // Each shown form writes its value under a name such as "field[12]"; hidden forms
        // contribute nothing.
        mFormItems.filter { it.isShow() }.forEach { it.fillRequestField("field[${it.item.id}]", fields) }
        if (UserToken.isAuthorized() && view!!.findViewById<ThemedCheckBox>(R.id.chbSendCopy).isChecked) {
            fields.put("send_copy_to_user", "true")
        }
        KeyboardUtil.hide(view!!)
        sendRequest(fields)
    }

    private fun showErrorAlert() {
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.please_fix_errors_and_try_again)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun saveKeepAfterSubmit() {
        // Old kept rows are deleted first, so each field ends up with one row per gadget and
        // token.
        clearSavedData()
        mFormItems.filter { it.item.isKeepAfterSubmit }.forEach {
            val keep = FormEditorItemKeep(gadgetId, mToken, it.item.id, it.item.elementType, it.getValueToSave())
            // Each kept field is written in its own transaction.
            realm.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm?) {
                    realm?.copyToRealm(keep)
                }
            })
        }
    }

    private fun clearSavedData() {
        realm.executeTransaction { realm ->
            realm.where(FormEditorItemKeep::class.java)
                    .equalTo("gadgetId", gadgetId)
                    .equalTo("token", mToken)
                    .findAll()
                    .deleteAllFromRealm()
        }
    }

    private fun setCurrentLocation(form: LocationSelectForm, callback: LocationChecker.LocationCheckerCallback) {
        // Stops when offline or when GPS is off; in the GPS case the check has already offered the
        // settings dialog.
        if (!checkConnectionAndGps()) {
            return
        }
        // Progress is stopped in onAddressReceived or onError, whichever the checker calls.
        startProgress()
        val locationChecker = LocationChecker(activity!!)
        locationChecker.setCallback(object : LocationChecker.LocationCheckerCallback {
            override fun onLocationChanged(location: Location) {
                callback.onLocationChanged(location)
            }

            override fun onAddressReceived(address: Address?) {
                stopProgress(false)
                // An address callback without a current fix falls back to the connection and GPS
                // check, which may prompt the user to enable GPS.
                val currentLocation = locationChecker.getCurrentLocation()
                if (currentLocation != null) {
                    callback.onAddressReceived(address)
                    // The field receives a fixed label, the address as text, and latitude and
                    // longitude as decimal strings.
                    val location = FormEditorLocation("Current location",
                            LocationChecker.getAddressAsString(address),
                            currentLocation.latitude.toString(),
                            currentLocation.longitude.toString())
                    form.setCurrentLocation(location)
                } else {
                    checkConnectionAndGps()
                }
            }

            override fun onError() {
                callback.onError()
                stopProgress(false)
                checkConnectionAndGps()
            }
        })
        locationChecker.connect(false, true)
    }

    private fun checkConnectionAndGps(): Boolean {
        // Callbacks from the location checker can arrive after the fragment is detached, so
        // isAdded is checked before activity is touched.
        if (!isAdded || !CheckInternetConnection.isConnected(activity)) {
            return false
        }
        val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder(activity!!)
                    .setTitle(R.string.setting)
                    .setMessage(R.string.now_gps_off_enable_it)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        // The result comes back under REQUEST_CODE_GPS_SETTINGS and does nothing,
                        // so the user must request the location again.
                        startActivityForResult(intent, REQUEST_CODE_GPS_SETTINGS)
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                    .show()
            // Returns false even after showing the dialog, so the caller never starts a lookup
            // while GPS is off.
            return false
        }
        return true
    }

    private fun destroyFormsInternally() {
        mFormItems.forEach { it.destroy() }
    }

    override fun onDestroyView() {
        // Forms are destroyed while their views still exist, before the base class tears the view
        // down.
        destroyFormsInternally()
        super.onDestroyView()
    }

    private fun sendRequest(fields: MutableMap<String, String>) {
        startProgress()
        // Posts the gadget id and collected fields; the base listener receives every result and
        // handles failures.
        spiceManager.execute(FormEditorSendRequest(gadgetId, fields), object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                stopProgress(false)
                // Kept values are saved before the rebuild, because generateFormViews reads them
                // back through restoreItemValues; on failure the form keeps what the user entered.
                if (success) {
                    saveKeepAfterSubmit()
                    generateFormViews()
                    // The success dialog appears only after the form has been rebuilt.
                    showSuccessAlert()
                }
            }
        })
    }

    private fun showSuccessAlert() {
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.data_sent_successfully)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
    }
}

/*
 * Shows a form for creating a new event or editing an existing one, and sends it to the server.
 * The picture, address and date are gathered from an image chooser, a place picker and a date
 * dialog, and kept in fields that saveItem reads later. Edit mode is chosen when the passed item
 * id is positive; the form is then prefilled from the stored Realm event. The fragment must be
 * built through newInstance, because extractArgs dereferences the arguments bundle with !!. On
 * save, it checks the title and date, builds a nested JSON body and runs the request, then pops
 * the back stack on success.
 */
package com.lannoren.appmakerstorenative.gadgets.events

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.EventsCreateUpdateItemRequest
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.DateTimePickerDialog
import com.lannoren.appmakerstorenative.view.ThemedCheckBox
import com.lannoren.appmakerstorenative.view.ThemedEditText
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.gson.JsonObject

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CreateEventFragment : BaseAppFragment(), View.OnClickListener {
    private var mGadgetId: Long = 0
    /**
     * A positive value means an existing event is being edited; it is also passed to the request
     * in both modes.
     */
    private var mItemId: Long = 0
    private var mChooseImageHelper: ChooseImageHelper? = null
    /**
     * Stays null unless an image was picked, so the request gets no local picture file.
     */
    private var mPicturePath: String? = null
    /**
     * Stays null when no place was picked and the stored event had no address.
     */
    private var mAddress: String? = null
    /**
     * Epoch milliseconds; 0 means no date is set, and saveItem refuses to submit until a date is
     * set.
     */
    private var mDateMillis: Long = 0
    private var mIsEdit: Boolean = false

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_events_create_item, container, false)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The helper is created before the click listeners are attached, because onClick and the
        // permission and activity-result callbacks all go through it.
        mChooseImageHelper = ChooseImageHelper(this)

        // Must run before the mIsEdit check below, which depends on the id it reads.
        extractArgs()

        setHasOptionsMenu(true)

        view.findViewById<ImageView>(R.id.ivPicture).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvCreateLocation).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvDate).setOnClickListener(this)

        if (mIsEdit) {
            ActionBarUtils.setTitle(activity, getString(R.string.edit_event))
            initViews()
        } else {
            ActionBarUtils.setTitle(activity, getString(R.string.create_event))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        mChooseImageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun initViews() {
        // If no stored event matches the id, the form stays empty even though the title says edit.
        val realmEventsItem = getRealm().where(RealmEventsItem::class.java).equalTo("id", mItemId).findFirst()

        if (realmEventsItem != null) {
            view!!.findViewById<ThemedEditText>(R.id.etTitle).setText(realmEventsItem.getName())

            view!!.findViewById<ThemedEditText>(R.id.etDescription).setText(realmEventsItem.getDescription())

            if (realmEventsItem.getPhoto() != null) {
                val imagePath = realmEventsItem.getPhoto()!!.getOriginal()
                if (!TextUtils.isEmpty(imagePath)) {
                    Glider.show(activity, realmEventsItem.getPhoto()!!.getOriginal(), view!!.findViewById<ImageView>(R.id.ivPicture))
                }
            }

            if (!TextUtils.isEmpty(realmEventsItem.getAddress())) {
                mAddress = realmEventsItem.getAddress()
                view!!.findViewById<TextView>(R.id.tvCreateLocation).text = mAddress
            }

            // The stored start time is in seconds, e.g. 1500000000 becomes 1500000000000 ms; a
            // stored 0 leaves the date placeholder shown.
            setDate(realmEventsItem.getStartAt() * 1000)

            view!!.findViewById<ThemedCheckBox>(R.id.chbAutoApprove).isChecked = realmEventsItem.isAutoApprove()
        }
    }

    private fun extractArgs() {
        mGadgetId = arguments!!.getLong(BaseRealmGadgetFragment.ARG_GADGET_ID)
        mItemId = arguments!!.getLong("current_item_id")
        // Bundle.getLong returns 0 for a missing key, so an absent id falls into create mode.
        mIsEdit = mItemId > 0
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, so the previously chosen address and picture
        // stay as they were.
        if (resultCode == Activity.RESULT_OK) {

            when (requestCode) {
                PLACE_PICKER_REQUEST -> processPlacePickerResults(data)
                // image chooser request codes
                ChooseImageHelper.REQUEST_CAMERA, ChooseImageHelper.REQUEST_GALLERY -> processImageChooserResults(requestCode, data)
            }
        }
    }

    private fun pickDate() {
        val dialog = DateTimePickerDialog(activity)
        dialog.setOnDateTimePickedListener(object : DateTimePickerDialog.OnDateTimePickedListener {
            override fun onDateTimePicked(millis: Long) {
                setDate(millis)
            }

            override fun onCanceled() {
                // Cancelling the dialog clears any earlier date, so a date must be picked again
                // before saving.
                setDate(0)
            }
        })
        dialog.show()
    }

    /**
     * This is the single place that updates both mDateMillis and the date label, so the two stay
     * in step.
     */
    private fun setDate(millis: Long) {
        mDateMillis = millis

        if (mDateMillis > 0) {
            val format = SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.getDefault())
            view!!.findViewById<TextView>(R.id.tvDate).text = format.format(Date(millis))
        } else {
            view!!.findViewById<TextView>(R.id.tvDate).setText(R.string.date)
        }
    }

    private fun processPlacePickerResults(data: Intent?) {
        // Only reached with RESULT_OK, where the picker has returned its result intent.
        val place = PlacePicker.getPlace(activity!!, data!!)
        if (place != null) {
            mAddress = place.address.toString()
            val latLng = place.latLng

            view!!.findViewById<TextView>(R.id.tvCreateLocation).text = mAddress
        }
    }

    private fun processImageChooserResults(requestCode: Int, data: Intent?) {
        // Whatever the helper returns replaces any earlier path, so a null result drops a previous
        // pick without resetting the preview.
        mPicturePath = mChooseImageHelper?.onActivityResult(requestCode, data)

        if (mPicturePath != null) {
            Glider.show(activity, File(mPicturePath!!), view!!.findViewById<ImageView>(R.id.ivPicture))
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivPicture -> mChooseImageHelper?.selectImage()
            R.id.tvCreateLocation -> runPlacePicker()
            R.id.tvDate -> pickDate()
        }
    }

    private fun runPlacePicker() {
        val builder = PlacePicker.IntentBuilder()

        try {
            // If Play Services is missing or needs repair, the error is only logged and the picker
            // does not open.
            startActivityForResult(builder.build(activity!!), PLACE_PICKER_REQUEST)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater?.inflate(R.menu.create_item_menu, menu)
    }

    public override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the save item is handled here; every other menu item goes to the base class.
        return if (item != null && item.itemId == R.id.menu_item_save) {
            saveItem()
            true
        } else super.onOptionsItemSelected(item)

    }

    private fun saveItem() {
        KeyboardUtil.hide(view)

        val titleEditText = view!!.findViewById<ThemedEditText>(R.id.etTitle)
        val title = titleEditText.text.toString()
        // The title is not trimmed, so a title made only of spaces passes this check.
        if (title.length == 0) {
            titleEditText.setError(getString(R.string.formvalidations_empty))
            return
        } else {
            titleEditText.error = null
        }

        if (mDateMillis <= 0) {
            Toaster.showError(activity, R.string.error_set_event_date)
            return
        }

        // The body has the form {"widget_guestlist_data": {...}}. Gson's add keeps a reference to
        // the inner object, so the properties set on it afterwards still end up in the body.
        val eventItem = JsonObject()
        val postParameters = JsonObject()
        eventItem.add("widget_guestlist_data", postParameters)

        postParameters.addProperty("name", title)

        val autoApproveBox = view!!.findViewById<ThemedCheckBox>(R.id.chbAutoApprove)
        postParameters.addProperty("auto_approve", autoApproveBox.isChecked)

        // With no address picked, Gson stores a JSON null here rather than leaving the key out.
        postParameters.addProperty("address", mAddress)

        // Converts to seconds to match the unit read in initViews, e.g. 1500000000000 ms is sent
        // as 1500000000.
        postParameters.addProperty("start_at", (mDateMillis / 1000).toInt())

        val descriptionEditText = view!!.findViewById<ThemedEditText>(R.id.etDescription)
        val description = descriptionEditText.text.toString()
        // The description key is sent only when the field is non-empty.
        if (!TextUtils.isEmpty(description)) {
            postParameters.addProperty("description", description)
        }

        // Progress starts here and each listener branch below stops it; only success leaves the
        // screen.
        startProgress()
        spiceManager.execute(EventsCreateUpdateItemRequest(activity, mGadgetId, eventItem, mPicturePath, mItemId),
                object : BaseErrorRequestListener<RealmEventsItem>(activity) {
                    override fun onRequestSuccess(result: RealmEventsItem?) {
                        stopProgress(false)
                        fragmentManager?.popBackStack()
                    }

                    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                        // The base listener handles the error display; this override only adds
                        // hiding the progress indicator.
                        super.onRequestFailure(statusCode, errorResponse)
                        stopProgress(false)
                    }

                    override fun onNoNetwork() {
                        super.onNoNetwork()
                        stopProgress(false)
                    }
                })
    }

    companion object {
        /**
         * Tells place picker results apart from the image chooser codes in onActivityResult.
         */
        private val PLACE_PICKER_REQUEST = 1

        /**
         * Pass itemId 0 to create a new event, or a stored event id to edit it.
         */
        fun newInstance(gadgetId: Long, itemId: Long): CreateEventFragment {
            val bundle = Bundle()
            bundle.putLong(BaseRealmGadgetFragment.ARG_GADGET_ID, gadgetId)
            bundle.putLong("current_item_id", itemId)

            val fragment = CreateEventFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}

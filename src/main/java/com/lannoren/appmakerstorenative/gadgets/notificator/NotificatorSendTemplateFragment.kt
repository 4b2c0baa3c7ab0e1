/*
 * Shows a message template and lets the user share it by SMS, e-mail, Facebook Messenger or
 * WhatsApp. show() opens it in a ThemedActivity, passing the gadget id and text in a bundle. Taps
 * on the four buttons go through mSendListener. SMS and e-mail first need READ_CONTACTS, which is
 * asked for if missing, and then open a multi-contact picker whose picks come back in
 * onActivityResult. Every send path uses the same mText, built once in onViewCreated, and records
 * a log entry through NotificatorLogViewModel, which is created in onCreate for the gadget id.
 */
package com.lannoren.appmakerstorenative.gadgets.notificator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.data.realm.EndUserField
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.utils.PermissionUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.wafflecopter.multicontactpicker.MultiContactPicker
import android.arch.lifecycle.ViewModelProviders
import kotlinx.android.synthetic.main.fragment_gadget_notificator_send.*

class NotificatorSendTemplateFragment : BaseRealmGadgetFragment() {

    companion object {

        /**
         * Each code serves as both the permission request code and the picker's activity request
         * code, so one value routes both callbacks to the same channel.
         */
        const val CONTACT_PICKER_SMS_REQUEST = 1
        const val CONTACT_PICKER_EMAIL_REQUEST = 2

        const val ARG_TEXT = "arg_text"

        /**
         * The arguments bundle packed here is read back in onCreate (gadget id) and onViewCreated
         * (text).
         */
        fun show(context: Context, text: String, gadgetId: Long) {
            val bundle = Bundle()
            bundle.putLong(BaseRealmGadgetFragment.ARG_GADGET_ID, gadgetId)
            bundle.putString(ARG_TEXT, text)
            context.startActivity(ThemedActivity.getStartIntent(context, NotificatorSendTemplateFragment::class.java.name, bundle))
        }
    }

    // Stays 0 when the fragment was started without arguments.
    private var mGadgetId: Long = 0
    private lateinit var mViewModel: NotificatorLogViewModel
    // Empty until onViewCreated, so the send paths depend on the view having been created.
    private var mText: String = ""

    // picker filter 2 is used for phone numbers (SMS), 1 for e-mails
    private var mSendListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.btnSendSms -> {
                    if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        showContactPicker(MultiContactPicker.FILTER_PHONE, CONTACT_PICKER_SMS_REQUEST)
                    } else {
                        // Uses the channel's request code so that onRequestPermissionsResult can
                        // open the matching picker once access is granted.
                        requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), CONTACT_PICKER_SMS_REQUEST)
                    }
                }
                R.id.btnSendEmail -> {
                    if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        showContactPicker(MultiContactPicker.FILTER_EMAIL, CONTACT_PICKER_EMAIL_REQUEST)
                    } else {
                        requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS), CONTACT_PICKER_EMAIL_REQUEST)
                    }
                }
                R.id.btnSendFacebook -> sendToFacebook()
                R.id.btnSendWhatsapp-> sendToWhatsApp()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getLong already gives 0 for a missing key, and the elvis operator covers a null
        // arguments bundle.
        mGadgetId = arguments?.getLong(BaseRealmGadgetFragment.ARG_GADGET_ID) ?: 0
        // Has to run after mGadgetId is set, because the factory builds the view model for that
        // id.
        initViewModel()
    }

    private fun initViewModel() {
        mViewModel = ViewModelProviders.of(this, NotificatorLogViewModel.Factory(requireActivity().application, mGadgetId)).get(NotificatorLogViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_notificator_send, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.send))

        // The referral line is added only when an EndUserField keyed "referral_link" exists and
        // the current user's refLink is not blank. For example, text "Hi" with refLink "abc"
        // becomes "Hi", a newline, then the localized label, ": abc".
        val refLinkField = realm.where(EndUserField::class.java).equalTo("key", "referral_link").findFirst()
        val user = RealmUser.getUser()
        val refLink = user?.refLink

        var text = arguments?.getString(ARG_TEXT) ?: ""

        if (refLinkField != null) {
            if (!refLink.isNullOrBlank()) {
                text += "\n${getString(R.string.referral_link)}: $refLink"
            }
        }
        mText = text

        tvText.text = mText

        btnSendSms.setOnClickListener(mSendListener)
        btnSendEmail.setOnClickListener(mSendListener)
        btnSendFacebook.setOnClickListener(mSendListener)
        btnSendWhatsapp.setOnClickListener(mSendListener)
    }

    private fun sendToWhatsApp() {
        IntentUtils.sendWhatsApp(activity, mText)
        // The log is written as soon as the share intent is launched, whether or not the message
        // is actually sent in the other app.
        mViewModel.createLog(subtype = "whatsapp")
    }

    private fun sendToFacebook() {
        IntentUtils.sendToFacebook(activity, mText)
        mViewModel.createLog(subtype = "facebook_messenger")
    }

    private fun showContactPicker(filter: Int, requestCode: Int) {
        MultiContactPicker.Builder(this)
                .filter(filter)
                .showPickerForResult(requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // If the grant check fails, no picker opens and nothing is logged; the user has to tap the
        // button again.
        if (PermissionUtils.allPermissionsGranted(grantResults, 1)) {
            when (requestCode) {
                CONTACT_PICKER_SMS_REQUEST -> showContactPicker(MultiContactPicker.FILTER_PHONE, CONTACT_PICKER_SMS_REQUEST)
                CONTACT_PICKER_EMAIL_REQUEST -> showContactPicker(MultiContactPicker.FILTER_EMAIL, CONTACT_PICKER_EMAIL_REQUEST)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a missing result intent stops here, so no log entry is made and no
        // message is sent.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            CONTACT_PICKER_SMS_REQUEST -> processSmsResult(data)
            CONTACT_PICKER_EMAIL_REQUEST -> processEmailResult(data)
        }
    }

    private fun processSmsResult(data: Intent) {
        val results = MultiContactPicker.obtainResult(data)
        // Display names are joined with joinToString's default ", " separator to form the log's
        // recipients field, which is written before the SMS intent starts.
        val names = results.map { it.displayName }.joinToString()
        mViewModel.createLog(recipients = names, subtype = "sms")
        // Only the first phone number of each picked contact is used, in the order the picker
        // returned them.
        val phones = results.map { it.phoneNumbers.first() }.toTypedArray()
        IntentUtils.sendSmsMultiple(activity, phones, mText)
    }

    private fun processEmailResult(data: Intent) {
        val results = MultiContactPicker.obtainResult(data)
        val names = results.map { it.displayName }.joinToString()
        mViewModel.createLog(recipients = names, subtype = "email")
        // As with SMS, only each contact's first e-mail address is taken, and all of them are
        // passed to a single multi-recipient intent.
        val emails = results.map { it.emails.first() }.toTypedArray()
        IntentUtils.sendEmailMultiple(activity, emails, mText)
    }
}

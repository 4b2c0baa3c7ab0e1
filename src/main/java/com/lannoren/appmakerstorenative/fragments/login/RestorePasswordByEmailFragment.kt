/*
 * Shows a dialog where the user types an e-mail to restore a password. Continue checks that the
 * field is non-empty and holds an e-mail address, then posts it as {"email": ...}. On success, a
 * long toast confirms and the dialog closes. Cancel just dismisses, and request errors are left to
 * BaseErrorRequestListener.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ThemedEditText

/** Asks the server to send the instructions for a new password to the e-mail typed. */
class RestorePasswordByEmailFragment : BaseDialogFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_restore_password_by_email, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dialog is null when the fragment is shown embedded rather than as a dialog, so the title
        // is set only in dialog form.
        dialog?.setTitle(R.string.restore_password)
        view.findViewById<View>(R.id.btnCancel).setOnClickListener(this)
        view.findViewById<View>(R.id.btnContinue).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> dismiss()
            R.id.btnContinue -> restore()
        }
    }

    private fun restore() {
        // view!! holds because restore runs only from a click on this fragment's own view.
        val etEmail = view!!.findViewById<ThemedEditText>(R.id.etEmail)
        val validator = METMassValidator()
        validator.add(etEmail, METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
        validator.add(etEmail, METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)))
        if (!validator.validate()) return

        val body = JsonObject()
        body.addProperty("email", etEmail.text.toString())
        spiceManager.execute(object : BaseRetrofitRequest<Void>() {
            override fun loadDataFromNetwork(): Void? = service?.restorePassword(body)
        }, object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestSuccess(result: Void?) {
                // The toast runs even if the dialog was closed meanwhile. Only dismiss waits for
                // isAdded.
                Toaster.showLong(activity, R.string.restore_password_sent)
                if (isAdded) dismiss()
            }
        })
    }

    companion object {
        /**
         * Takes no arguments, since the dialog reads everything from its own field.
         */
        fun newInstance(): DialogFragment = RestorePasswordByEmailFragment()
    }
}

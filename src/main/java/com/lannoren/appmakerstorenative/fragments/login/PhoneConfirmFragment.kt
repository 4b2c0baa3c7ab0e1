/*
 * Confirms the user's phone with an SMS code. Confirm checks that the code field is not empty and
 * sends the code. Resend sends no code, which asks for a new SMS. Both go through send, where the
 * request and the success handling branch on whether a code is present: a confirmed code ends the
 * activity with RESULT_OK, while a resend only shows a toast. No failure method is overridden, so
 * failures are left to BaseErrorRequestListener.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ThemedEditText

/** Confirms the signed-in user's phone with the code the server sent by SMS; the activity then ends with RESULT_OK. */
class PhoneConfirmFragment : BaseAppFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_phone_confirm, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnConfirm).setOnClickListener(this)
        view.findViewById<View>(R.id.btnResend).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnConfirm -> {
                val etCode = requireView().findViewById<ThemedEditText>(R.id.etCode)
                val validator = METMassValidator()
                // Only emptiness is checked here.
                validator.add(etCode, METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
                if (validator.validate()) send(etCode.text.toString())
            }
            R.id.btnResend -> send(null)
        }
    }

    /** With a code, confirms it; without one, asks for a new SMS. */
    private fun send(code: String?) {
        val body = JsonObject()
        // A resend sends an empty JSON object, since the code property is added only when
        // confirming.
        if (code != null) body.addProperty("code", code)
        spiceManager.execute(object : BaseRetrofitRequest<Void>() {
            override fun loadDataFromNetwork(): Void? =
                    if (code != null) service?.confirmUserSms(body) else service?.requestNewSmsCode(body)
        }, object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestSuccess(result: Void?) {
                // code is the same captured argument the request used, so this branch always
                // matches the call that was sent.
                if (code == null) {
                    Toaster.showShort(activity, R.string.phone_confirm_title)
                } else {
                    // The result is set before finishing so the starting fragment sees RESULT_OK
                    // in onActivityResult under REQUEST_CODE.
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                }
            }
        })
    }

    companion object {
        const val REQUEST_CODE = 52

        fun startInActivityForResult(fragment: Fragment) {
            // activity!! throws if this is called while the fragment is not attached.
            fragment.startActivityForResult(ThemedActivity.getStartIntent(fragment.activity!!,
                    PhoneConfirmFragment::class.java.name, null), REQUEST_CODE)
        }
    }
}

/*
 * Runs a two-step password reset by phone. The send-code button posts only the phone through
 * restorePassword. The continue button posts the phone, code and new password through
 * resetPassword. Both buttons share one click handler, which picks the checks, the JSON body and
 * the endpoint from the id of the button pressed, so the code and password are checked only on
 * continue. A successful continue hands the phone and password back to the screen that started
 * this one through startInActivityForResult, and a successful send-code leaves the screen as it
 * is.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.app.Activity
import android.content.Intent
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
import com.lannoren.appmakerstorenative.view.ThemedEditText

/**
 * A new password by SMS (WeGou build): the server texts a code to the phone, and the code sets the
 * new password. The activity ends with the phone and password, for the login to use them.
 */
class RestorePasswordByPhoneFragment : BaseAppFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_restore_password_by_phone, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both buttons route to onClick, which branches on the view id each time it decides what
        // to check, send and do afterwards.
        view.findViewById<View>(R.id.btnSendCode).setOnClickListener(this)
        view.findViewById<View>(R.id.btnContinue).setOnClickListener(this)
    }

    /**
     * Looks the field up on every call through requireView, so it only works while the view
     * exists, which holds during a click.
     */
    private fun field(id: Int) = requireView().findViewById<ThemedEditText>(id)

    override fun onClick(v: View) {
        val validator = METMassValidator()
        val empty = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
        // The phone is checked for both buttons because both requests carry it.
        validator.add(field(R.id.etPhone), empty)
        if (v.id == R.id.btnContinue) {
            validator.add(field(R.id.etCode), empty)
            // The password is checked against a length of 6, the same number the minimum-length
            // message shows.
            validator.add(field(R.id.etPassword), METMassValidator.LengthValidator(getString(R.string.formvalidations_length_min, 6), 6))
        }
        // Any failed check ends the click here, so no request is sent.
        if (!validator.validate()) return

        val phone = field(R.id.etPhone).text.toString()
        // Read for both buttons, but only the continue path puts it into the body and the result.
        val password = field(R.id.etPassword).text.toString()
        val body = JsonObject()
        body.addProperty("phone", phone)
        if (v.id == R.id.btnContinue) {
            body.addProperty("code", field(R.id.etCode).text.toString())
            body.addProperty("password", password)
        }
        spiceManager.execute(object : BaseRetrofitRequest<Void>() {
            // The same button id picks the endpoint, and a null service gives a null result
            // without making a call.
            override fun loadDataFromNetwork(): Void? =
                    if (v.id == R.id.btnContinue) service?.resetPassword(body) else service?.restorePassword(body)
        }, object : BaseErrorRequestListener<Void>(activity) {
            // Only the continue request finishes the activity, and after send-code the user stays
            // on the screen to enter the code.
            override fun onRequestSuccess(result: Void?) {
                if (v.id == R.id.btnContinue) {
                    // The phone and new password go back as extras under these keys together with
                    // RESULT_OK.
                    activity?.setResult(Activity.RESULT_OK, Intent().putExtra("extra_phone", phone).putExtra("extra_password", password))
                    activity?.finish()
                }
            }
        })
    }

    companion object {
        fun startInActivityForResult(fragment: Fragment, requestCode: Int) {
            // Opens this fragment by class name, with no arguments, inside a ThemedActivity. The
            // result comes back to the given fragment with requestCode, and activity!! requires
            // that fragment to be attached.
            fragment.startActivityForResult(ThemedActivity.getStartIntent(fragment.activity!!,
                    RestorePasswordByPhoneFragment::class.java.name, null), requestCode)
        }
    }
}

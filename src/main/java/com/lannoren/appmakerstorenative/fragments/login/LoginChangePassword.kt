/*
 * Lets a user change their password in a dialog. Once the view exists it registers emptiness and
 * minimum-length checks on the three password fields and wires both buttons to one click handler.
 * When the change button is pressed, the checks run, then the two new entries are compared, and
 * only then is a network request built from the current and new values. On success it shows a
 * toast and closes; a 403 is reported as a wrong current password, and other failures go to the
 * base error listener.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedEditText
import com.google.gson.JsonObject

class LoginChangePassword : BaseDialogFragment(), View.OnClickListener {
    private var mValidator: METMassValidator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The !! throws if the fragment is not shown as a dialog, since the dialog is null then.
        dialog!!.setTitle(getString(R.string.change_password))
        return inflater.inflate(R.layout.fragment_login_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val validator = METMassValidator()
        val emptyValidator = METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty))
        // The minimum of 6 appears twice, once in the message and once in the rule, so both must
        // change together.
        val lengthValidator = METMassValidator.LengthValidator(getString(R.string.formvalidations_length_min, 6), 6)
        validator.add(requireView().findViewById<ThemedEditText>(R.id.etCurrentPassword), emptyValidator)
        validator.add(requireView().findViewById<ThemedEditText>(R.id.etNewPassword), emptyValidator)
        // One validator instance is shared across fields. The current password is checked only for
        // emptiness, while both new-password fields also get the length check.
        validator.add(requireView().findViewById<ThemedEditText>(R.id.etNewPassword), lengthValidator)
        validator.add(requireView().findViewById<ThemedEditText>(R.id.etConfirmNewPassword), emptyValidator)
        validator.add(requireView().findViewById<ThemedEditText>(R.id.etConfirmNewPassword), lengthValidator)
        mValidator = validator

        requireView().findViewById<ThemedButton>(R.id.btnCancel).setOnClickListener(this)
        requireView().findViewById<ThemedButton>(R.id.btnChangePassword).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> dismiss()
            R.id.btnChangePassword -> onChangePressed()
        }
    }

    private fun onChangePressed() {
        // The null check covers a click arriving before onViewCreated has stored the validators.
        if (mValidator != null && mValidator!!.validate()) {
            // The exact strings are compared after the field checks pass, so "abc123 " with a
            // trailing space does not match "abc123".
            if (requireView().findViewById<ThemedEditText>(R.id.etNewPassword).text.toString() ==
                    requireView().findViewById<ThemedEditText>(R.id.etConfirmNewPassword).text.toString()) {
                changePassword()
            } else {
                // A mismatch marks both new-password fields with the same error, and no request is
                // sent.
                requireView().findViewById<ThemedEditText>(R.id.etNewPassword).error = getString(R.string.passwords_do_not_match)
                requireView().findViewById<ThemedEditText>(R.id.etConfirmNewPassword).error = getString(R.string.passwords_do_not_match)
            }
        }
    }

    private fun changePassword() {
        // The fields are read on the main thread when the button is pressed, and the request sends
        // those values.
        val currentPassword = requireView().findViewById<ThemedEditText>(R.id.etCurrentPassword).text.toString()
        val newPassword = requireView().findViewById<ThemedEditText>(R.id.etNewPassword).text.toString()
        getSpiceManager().execute(object : BaseRetrofitRequest<Void>() {
            override fun loadDataFromNetwork(): Void? {
                // The body is nested as {"password": {"current": ..., "new": ...}}.
                val jsonObject = JsonObject()
                val password = JsonObject()
                password.addProperty("current", currentPassword)
                password.addProperty("new", newPassword)
                jsonObject.add("password", password)
                // The Void result carries no data; the listener callbacks report success or
                // failure.
                return service?.changePassword(jsonObject)
            }
        }, object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestSuccess(result: Void?) {
                Toaster.showShort(activity, R.string.the_password_is_changed)
                dismiss()
            }

            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                // A 403 is taken to mean the current password was wrong. Any other failure gets
                // the base listener's generic handling.
                if (statusCode == CODE_RESPONSE_FORBIDDEN) {
                    Toaster.showShort(view, R.string.authentication_password_invalid)
                } else {
                    super.onRequestFailure(statusCode, errorResponse)
                }
            }
        })
    }

    companion object {
        const val CODE_RESPONSE_FORBIDDEN = 403
        fun newInstance(): LoginChangePassword {
            // The bundle is empty, and nothing in this fragment reads its arguments.
            val args = Bundle()
            val fragment = LoginChangePassword()
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Shows a dialog where a user asks for access to the app by typing an email and the text of a
 * captcha image. When the view is created, three buttons are wired to onClick and a first captcha
 * is loaded. The loaded Captcha is kept in mCurrentCaptcha so its key can travel with the typed
 * answer. Continue runs validation, and requestRegistration then sends the email, the answer and
 * the key. Continue stays disabled while that request runs; a success closes the dialog and shows
 * a toast.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.ImageButton
import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.Captcha
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.ErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.CaptchaRequest
import com.lannoren.appmakerstorenative.data.network.request.RequestAccessToAppRequest
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedEditText

class LoginRequestAccessFragment : BaseDialogFragment(), View.OnClickListener {

    /**
     * Latest captcha from the server. It is null until the first load succeeds and is replaced
     * each time the refresh button loads a new one.
     */
    private var mCurrentCaptcha: Captcha? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_login_request_access, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog.setTitle(getString(R.string.request_registration))

        this.view!!.findViewById<ThemedButton>(R.id.btnCancel).setOnClickListener(this)
        this.view!!.findViewById<ThemedButton>(R.id.btnContinue).setOnClickListener(this)
        this.view!!.findViewById<ImageButton>(R.id.btnUpdateCaptcha).setOnClickListener(this)

        updateCaptchaImage()
    }

    /**
     * Fetches a new captcha through spiceManager. The result is applied only while the fragment is
     * still added, because the view may be gone when the response arrives. The image URL goes to
     * Glider with an indeterminate progress drawable as the placeholder.
     */
    private fun updateCaptchaImage() {
        spiceManager.execute(CaptchaRequest(activity), object : ErrorRequestListener<Captcha?> {
            override fun onRequestSuccess(captcha: Captcha?) {
                if (isAdded) {
                    mCurrentCaptcha = captcha
                    Glider.showWithPlaceholder(activity, captcha?.captchaUrl,
                            view!!.findViewById(R.id.ivCaptcha),
                            android.R.drawable.progress_indeterminate_horizontal)
                }
            }

            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {

            }

            override fun onNoNetwork() {

            }
        })
    }

    /**
     * Disables Continue first so a second tap cannot send a duplicate request, then hides the
     * keyboard. The key comes from the captcha shown now, so the typed answer must match that
     * image.
     */
    private fun requestRegistration() {
        setButtonsEnabled(false)
        KeyboardUtil.hide(view!!.findViewById(R.id.etCaptcha))

        val email = view!!.findViewById<ThemedEditText>(R.id.etEmail).text.toString()
        val captcha = view!!.findViewById<ThemedEditText>(R.id.etCaptcha).text.toString()
        val model = RequestAccessModel(email, captcha,
                mCurrentCaptcha?.captchaKey)

        spiceManager.execute(RequestAccessToAppRequest(model),
                object : BaseErrorRequestListener<ErrorResponse?>(activity) {
                    public override fun onRequestSuccess(errorResponse: ErrorResponse?) {
                        super.onRequestSuccess(errorResponse)
                        // Dismissing and toasting need an attached fragment, so both are skipped
                        // if the user has left before the response.
                        if (isAdded) {
                            dismiss()
                            Toaster.showLong(activity, R.string.permissions_request_success)
                        }
                    }

                    // Runs after success and after failure, so Continue is enabled again whenever
                    // the dialog is still open.
                    override fun onRequestFinished(success: Boolean) {
                        super.onRequestFinished(success)
                        setButtonsEnabled(true)
                    }
                }
        )
    }

    private fun setButtonsEnabled(enable: Boolean) {
        // The request can finish after the view is gone; then there is no button to enable.
        view?.findViewById<ThemedButton>(R.id.btnContinue)?.isEnabled = enable
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnUpdateCaptcha -> updateCaptchaImage()
            R.id.btnCancel -> dialog.dismiss()
            R.id.btnContinue -> validateAndSend()
        }
    }

    /**
     * The email is checked for emptiness and for email format, and the captcha answer for
     * emptiness. Nothing is sent until a captcha has loaded, because its key is part of the
     * request; until then a valid form makes the tap do nothing.
     */
    private fun validateAndSend() {
        val formValidator = METMassValidator()
        formValidator.add(view!!.findViewById(R.id.etEmail),
                METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
        formValidator.add(view!!.findViewById(R.id.etCaptcha),
                METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)))
        formValidator.add(view!!.findViewById(R.id.etEmail),
                METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)))

        if (formValidator.validate() && mCurrentCaptcha != null) {
            requestRegistration()
        }
    }

}

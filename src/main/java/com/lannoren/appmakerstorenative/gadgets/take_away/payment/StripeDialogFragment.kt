/*
 * Collects card details in a non-cancellable dialog, turns them into a Stripe token and hands the
 * token id back to the fragment that opened it. The publishable key travels in the fragment
 * arguments, which newInstance sets. Purchase validates the card, disables input while the token
 * request runs and answers through onActivityResult on the target fragment, while Cancel answers
 * with RESULT_CANCELED. Both answers dismiss the dialog, so the target fragment has to be set
 * before the dialog is shown for it to receive anything.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import com.lannoren.appmakerstorenative.BaseDialogFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.Toaster
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Token
import com.stripe.android.view.CardMultilineWidget

class StripeDialogFragment : BaseDialogFragment(), View.OnClickListener {

    private var btnPurchase: Button? = null
    private var btnCancel: Button? = null
    private var cardInputWidget: CardMultilineWidget? = null
    private var progressBar: ProgressBar? = null

    companion object {
        /**
         * The target reads the token id from the result intent under STRIPE_TOKEN_ARG.
         */
        val STRIPE_PUBLISHABLE_KEY_ARG = "stripe_publishable_key_arg"
        val STRIPE_TOKEN_ARG = "stripe_token_arg"
        val STRIPE_DIALOG_REQUEST_CODE = 784583

        /**
         * Keeping the key in the arguments rather than in a field lets it survive the fragment
         * being recreated.
         */
        fun newInstance(publishableKey: String): StripeDialogFragment {
            val args = Bundle()
            args.putString(STRIPE_PUBLISHABLE_KEY_ARG, publishableKey)
            val fragment = StripeDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_stripe_dialog, container, false)
        btnPurchase = view.findViewById(R.id.btnPurchase)
        btnCancel = view.findViewById(R.id.btnCancel)
        cardInputWidget = view.findViewById(R.id.cardInputWidget)
        progressBar = view.findViewById(R.id.progressBar)
        btnPurchase!!.setOnClickListener(this)
        btnCancel!!.setOnClickListener(this)

        dialog.setTitle(getString(R.string.take_away_stripe_dialog_title))
        // Back presses and outside taps do not close the dialog, so it closes only through
        // sendResultToTargetFragment.
        setCancelable(false)
        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnPurchase -> retrieveToken()
            R.id.btnCancel -> sendResultToTargetFragment(null)
        }
    }

    private fun retrieveToken() {
        val card = cardInputWidget!!.card
        // A missing or invalid card returns without a request or a message, and the user stays in
        // the dialog.
        if (card != null) {
            if (card.validateCard()) {
                val publishableKey = arguments!!.getString(STRIPE_PUBLISHABLE_KEY_ARG)
                val stripe = Stripe(activity!!, publishableKey)

                // Cancel stays enabled, so the dialog can still be closed while the request is
                // pending.
                enableButtons(false)
                stripe.createToken(card, object : TokenCallback {
                    override fun onError(error: Exception) {
                        Toaster.showError(activity, error.localizedMessage)
                        enableButtons(true)
                    }

                    override fun onSuccess(token: Token) {
                        // A token that arrives after Cancel closed the dialog is dropped, as the
                        // target already has its cancelled result.
                        if (!isAdded) return
                        sendResultToTargetFragment(token)
                        enableButtons(true)
                    }
                })
            }
        }
    }

    private fun enableButtons(enable: Boolean) {
        if (enable) {
            // INVISIBLE keeps the bar's space, so the layout does not shift when it appears.
            progressBar!!.visibility = View.INVISIBLE
            cardInputWidget!!.isEnabled = true
            btnPurchase!!.isEnabled = true
        } else {
            progressBar!!.visibility = View.VISIBLE
            cardInputWidget!!.isEnabled = false
            btnPurchase!!.isEnabled = false
        }
    }

    private fun sendResultToTargetFragment(token: Token?) {
        if (token == null) {
            // Without a target fragment the result is dropped, but the dialog still closes.
            targetFragment?.onActivityResult(STRIPE_DIALOG_REQUEST_CODE, Activity.RESULT_CANCELED, null)
        } else {
            targetFragment?.onActivityResult(STRIPE_DIALOG_REQUEST_CODE, Activity.RESULT_OK, Intent().apply {
                putExtra(STRIPE_TOKEN_ARG, token.id)
            })
        }

        dismiss()
    }
}

/*
 * Runs the take-away checkout for one gadget. On view creation it reads the payment type from the
 * arguments and checks that the provider is set up: a PayPal client id, a Stripe public key or the
 * Vipps app. It then asks the backend to process the cart, and only after that starts the
 * provider's flow. PayPal, Vipps and the Stripe dialog report back through onActivityResult,
 * Midtrans through an SDK callback, and every path ends in setSuccessMessage or setErrorMessage,
 * which stop progress and show tvMessage. Requests go through the inherited spiceManager or the
 * fragment's own mAppSpiceHttpsManager, which lives from onViewCreated to onDestroyView.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.payment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.OnBackPressedListener
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayPointsPurchaseRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayProcessCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayProcessPaypalCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayRequestInvoiceRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayStripePurchaseRequest
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.utils.ShareUtils
import com.google.gson.annotations.SerializedName
import com.midtrans.sdk.corekit.core.TransactionRequest
import com.midtrans.sdk.corekit.models.snap.TransactionResult
import com.midtrans.sdk.uikit.SdkUIFlowBuilder
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation
import com.paypal.android.sdk.payments.ShippingAddress

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLDecoder

import kotlinx.android.synthetic.main.fragment_take_away_finish.*
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startService
import org.jetbrains.anko.stopService
import org.json.JSONException

class TakeAwayPaymentFragment : BaseRealmGadgetFragment(), OnBackPressedListener {
    /**
     * Set by extractArgs; "paypal", "stripe" and "vipps" get a pre-check, and any type not matched
     * in paymentsRequest falls through to the invoice request.
     */
    private lateinit var mPaymentType: String
    /**
     * Shown on success when non-empty; otherwise the take_away_payed string is used.
     */
    private var mSubmittedOrderText: String? = null

    /**
     * When true, a successful payment finishes the host activity instead of leaving the result
     * screen open.
     */
    private var mApplyFFG: Boolean = false
    /**
     * Used only as the PayPal payment currency, and assigned only when gadgetSettings is non-null,
     * so the PayPal flow depends on settings being present.
     */
    private lateinit var mCurrency: String


    /**
     * Carries the points and Stripe purchase requests on the secure API; the invoice, cart and
     * PayPal confirmation requests use the inherited spiceManager.
     */
    private val mAppSpiceHttpsManager: AppSpiceManager = AppSpiceManager()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // While the back stack is popping no view is inflated, and Android then skips
        // onViewCreated, so no payment flow starts.
        return if (isPoppingBackStack) null else inflater.inflate(R.layout.fragment_take_away_finish, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // Must run before the when below, because reading the lateinit mPaymentType earlier would
        // throw.
        extractArgs()
        // The activity!! throws if the fragment is already detached at this point.
        mAppSpiceHttpsManager.start(AMSApplication[activity!!].apiComponent.secureApi)

        btnShare.setOnClickListener { share() }
        // Runs before the dispatch so that mCurrency and mApplyFFG are ready when a flow
        // completes.
        initSettings()
        // A failing pre-check shows an error and never reaches processCart; types without a
        // pre-check go straight to it.
        when (mPaymentType) {
            "paypal" -> checkPayPalSettings()
            "stripe" -> checkStripeSettings()
            "vipps" -> checkVippsSettings()
            else -> processCart()
        }
    }

    private fun extractArgs() {
        // Both !! throw if the fragment was built without arguments or without a payment type,
        // which newInstance always supplies.
        mPaymentType = arguments!!.getString(ARG_PAYMENT)!!
    }

    private fun initSettings() {
        // If gadgetSettings is null, the fields keep their defaults and mCurrency stays
        // unassigned.
        gadgetSettings?.let {
            mApplyFFG = it.isApplyFFG
            mSubmittedOrderText = it.texts?.orderSubmitted
            mCurrency = it.currency.code
        }
    }

    private fun checkStripeSettings() {
        val credentials = AppCredentials.getInstance()

        // TextUtils.isEmpty is true for null, so missing credentials and an empty key both give
        // the same error.
        if (TextUtils.isEmpty(credentials?.stripePublicKey)) {
            setErrorMessage(R.string.take_away_error_stripe_not_configured)
        } else {
            processCart()
        }
    }

    private fun checkPayPalSettings() {
        val appStatus = RealmAppStatus.getInstance()
        val payPalClientId = appStatus.paypalClientId
        if (!TextUtils.isEmpty(payPalClientId)) {
            // The service is started before the cart is processed, so it is already running when
            // PaymentActivity is launched later.
            startPayPalService(payPalClientId)
            processCart()
        } else {
            setErrorMessage(R.string.take_away_error_paypal_not_configured)
        }
    }

    private fun checkVippsSettings() {
        val activity = activity!!
        val packageManager = activity.getPackageManager()!!
        // The same install prompt is shown later if the payment URL finds no app to open it.
        if (!isPackageInstalled(packageManager, VIPPS_PACKAGE)) {
            showVippsInstallAlert(activity)
        } else {
            processCart()
        }
    }

    private fun isPackageInstalled(packageManager: PackageManager, packageName: String): Boolean {
        // Scans the whole list of installed applications for an exact package-name match.
        return packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            .any { it.packageName == packageName }
    }

    private fun startPayPalService(payPalClientId: String) {
        // Anko builds the service intent from the pair, passing the configuration as an extra.
        activity.startService<PayPalService>(
            PayPalService.EXTRA_PAYPAL_CONFIGURATION to payPalConfiguration(payPalClientId)
        )
    }

    /**
     * Always targets the production environment; the same configuration is rebuilt in
     * startPayPalPaymentActivity.
     */
    private fun payPalConfiguration(payPalClientId: String) = PayPalConfiguration()
        .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
        .clientId(payPalClientId)

    private fun processCart() {
        // Progress is stopped only by setSuccessMessage or setErrorMessage, so every branch must
        // reach one of them.
        startProgress()

        // Server-side cart processing with the chosen type is required before any provider flow; a
        // failure shows the default payment error.
        spiceManager.execute(TakeAwayProcessCartRequest(gadgetId, mPaymentType), object : BaseErrorRequestListener<Void>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                if (success) {
                    paymentsRequest()
                } else {
                    setErrorMessage()
                }
            }
        })
    }

    private fun paymentsRequest() {
        // PayPal first loads the cart because the amount and description come from the order;
        // Midtrans loads it after getting its token.
        when (mPaymentType) {
            "midtrans" -> startMidtransPayment()
            "paypal" -> fetchCartItemsAndRunUnit { startPayPalPaymentActivity(it) }
            "points" -> confirmPointsPayment()
            "stripe" -> showStripeDialog()
            "vipps" -> startVippsPayment()
            else -> goToRequestInvoice()
        }
    }

    private fun startVippsPayment() {
        startProgress()

        spiceManager.execute(object : BaseRetrofitRequest<VippsResponse>() {
            override fun loadDataFromNetwork(): VippsResponse? {
                // Sends the session token and the literal "INTENT"; the response should carry the
                // URL that opens the Vipps app.
                return service?.takeAwayVippsPurchase(gadgetId, SessionToken.getSessionToken(), "INTENT")
            }
        }, object : BaseErrorRequestListener<VippsResponse>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                if (!success) {
                    setErrorMessage()
                }
            }

            public override fun onRequestSuccess(result: VippsResponse?) {
                super.onRequestSuccess(result)
                val url = result?.url
                // Only a non-empty url goes on to open the app.
                if (url != null && url.isNotEmpty()) {
                    payWithVippsApp(url)
                }
            }
        })
    }

    private fun payWithVippsApp(uri: String) {
        val activity = activity
        if (activity != null) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(uri)
                // The outcome comes back in onActivityResult under REQUEST_VIPPS.
                startActivityForResult(intent, REQUEST_VIPPS)
            } catch (e: ActivityNotFoundException) {
                showVippsInstallAlert(activity)
            }
        }
    }

    private fun showVippsInstallAlert(activity: FragmentActivity) {
        // Stops progress and shows the default error behind the dialog, so cancelling leaves an
        // error on screen.
        setErrorMessage()
        // OK opens the store page for the Vipps app; Cancel only dismisses.
        android.support.v7.app.AlertDialog.Builder(activity)
            .setMessage(R.string.take_away_message_you_have_to_install_vipps_app)
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=no.dnb.vipps")
                startActivity(intent)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, which -> dialog.dismiss() }
            .show()

    }

    private fun startMidtransPayment() {
        startProgress()
        spiceManager.execute(object : BaseRetrofitRequest<MidtransResponse>() {
            override fun loadDataFromNetwork(): MidtransResponse? {
                return service?.takeAwayGetMidtransToken(gadgetId, SessionToken.getSessionToken())
            }
        }, object : BaseErrorRequestListener<MidtransResponse>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                if (!success) {
                    setErrorMessage()
                }
            }

            public override fun onRequestSuccess(result: MidtransResponse?) {
                super.onRequestSuccess(result)
                if (result != null) {
                    // The cart is fetched only after a non-null token response, since the SDK
                    // transaction amount comes from the order total.
                    fetchCartItemsAndRunUnit { startMidtransPaymentSDK(result, it) }
                }
            }
        })
    }

    internal fun startMidtransPaymentSDK(response: TakeAwayPaymentFragment.MidtransResponse, order: TakeAwayOrder) {
        // The callback maps results: a response with success or pending status counts as success,
        // failed shows the transaction id and status message, and cancel or invalid show fixed
        // texts.
        val sdk = SdkUIFlowBuilder.init()
            .setClientKey(response.clientKey)
            .setContext(activity)
            .setTransactionFinishedCallback { result ->
                when {
                    result.response != null -> when (result.status) {
                        TransactionResult.STATUS_SUCCESS -> setSuccessMessage()
                        TransactionResult.STATUS_FAILED -> setErrorMessage("Transaction Failed. ID: " + result.response.transactionId + ". Message: " + result.response.statusMessage)
                        TransactionResult.STATUS_PENDING -> setSuccessMessage()
                    }
                    result.isTransactionCanceled -> setErrorMessage("Transaction Canceled")
                    else -> if (result.status.equals(TransactionResult.STATUS_INVALID, true)) setErrorMessage("Transaction Invalid") else setErrorMessage("Transaction Finished with failure")
                }
            }
            .setMerchantBaseUrl(" http://shop-backend.example/native/api/v19/apps/APP_ID/gadgets/${gadgetId}/take_away/cart/midtrans")
            .enableLog(false)
            .buildSDK()

        // The order id comes from the token response and the amount from the fetched cart.
        val request = TransactionRequest(response.orderId, order.totalPrice)
        val customSettings = sdk.uiKitCustomSetting
        customSettings.setSkipCustomerDetailsPages(true)
        sdk.setTransactionRequest(request)
        // The SDK drives the payment screens with the token from the backend; the outcome arrives
        // in the callback above.
        sdk.startPaymentUiFlow(activity, response.token)
    }

    private fun showStripeDialog() {
        val credentials = AppCredentials.getInstance()
        val stripePublicKey = credentials.stripePublicKey
        val stripeDialogFragment = StripeDialogFragment.newInstance(stripePublicKey)
        // Targeting this fragment routes the dialog's result to onActivityResult with
        // STRIPE_DIALOG_REQUEST_CODE and the token in STRIPE_TOKEN_ARG.
        stripeDialogFragment.setTargetFragment(this, StripeDialogFragment.STRIPE_DIALOG_REQUEST_CODE)
        stripeDialogFragment.show(fragmentManager, StripeDialogFragment::class.java.simpleName)
    }

    /**
     * Used by the PayPal and Midtrans flows; unit runs only for a non-null order, and a failed
     * request shows the default error.
     */
    internal fun fetchCartItemsAndRunUnit(unit: (TakeAwayOrder) -> Unit) {
        startProgress()
        spiceManager.execute(TakeAwayShowCartItemsRequest(gadgetId), object : BaseErrorRequestListener<TakeAwayOrder>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                if (!success) {
                    setErrorMessage()
                }
            }

            public override fun onRequestSuccess(result: TakeAwayOrder?) {
                super.onRequestSuccess(result)
                if (result != null) {
                    unit(result)
                }
            }
        })
    }

    private fun confirmPointsPayment() {
        // Points and Stripe purchases go through mAppSpiceHttpsManager; invoice and PayPal
        // confirmation use spiceManager.
        executeRequestAndShowResult(mAppSpiceHttpsManager, TakeAwayPointsPurchaseRequest(activity, gadgetId))
    }

    private fun goToRequestInvoice() {
        executeRequestAndShowResult(spiceManager, TakeAwayRequestInvoiceRequest(gadgetId))
    }

    private fun confirmPayPalPayment(proof: String) {
        executeRequestAndShowResult(spiceManager, TakeAwayProcessPaypalCartRequest(gadgetId, proof))
    }


    private fun confirmStripePayment(stripeToken: String) {
        executeRequestAndShowResult(mAppSpiceHttpsManager, TakeAwayStripePurchaseRequest(gadgetId, stripeToken))
    }

    /**
     * Only the success flag matters, and the response body is ignored; `out T` lets a request of
     * any subtype pass.
     */
    private fun <T> executeRequestAndShowResult(manager: AppSpiceManager, request: BaseRetrofitRequest<out T>) {
        manager.execute(request, object : BaseErrorRequestListener<T>(activity) {
            override fun onRequestFinished(success: Boolean) {
                super.onRequestFinished(success)
                if (success) {
                    setSuccessMessage()
                } else {
                    setErrorMessage()
                }
            }
        })
    }

    private fun startPayPalPaymentActivity(takeAwayOrder: TakeAwayOrder) {
        // The total is rounded to two decimals half-up, so 12.345 becomes 12.35 and 7.5 becomes
        // 7.50, and the payment is a sale.
        val payment = PayPalPayment(BigDecimal.valueOf(takeAwayOrder.totalPrice).setScale(2, RoundingMode.HALF_UP), mCurrency, getProductsListString(takeAwayOrder), PayPalPayment.PAYMENT_INTENT_SALE)
        // Only the first address line is filled; without the address argument no shipping address
        // is set.
        arguments?.getString(ARG_ADDRESS, null)?.let { payment.providedShippingAddress(ShippingAddress().line1(it)) }
        // PayPal's screens hand their configuration to the service they bind, which needs it when it starts anew
        startActivityForResult(activity.intentFor<PaymentActivity>(PaymentActivity.EXTRA_PAYMENT to payment,
            PayPalService.EXTRA_PAYPAL_CONFIGURATION to payPalConfiguration(RealmAppStatus.getInstance().paypalClientId)), REQUEST_PAYPAL)
    }

    private fun getProductsListString(takeAwayOrder: TakeAwayOrder): String {
        // Joins titles with ", " and keeps at most ten, so twelve items give ten titles followed
        // by ", ...".
        return takeAwayOrder.items.joinToString(limit = 10, transform = { it.title })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dispatches on the three request codes; any other code is ignored here.
        if (requestCode == StripeDialogFragment.STRIPE_DIALOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK without a token does nothing, so progress is not stopped on that
                // path.
                val stripeToken = data?.getStringExtra(StripeDialogFragment.STRIPE_TOKEN_ARG)
                if (stripeToken != null) {
                    confirmStripePayment(stripeToken)
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setErrorMessage(R.string.take_away_error_payment_canceled)
            }
        } else if (requestCode == REQUEST_PAYPAL) {
            if (resultCode == Activity.RESULT_OK) {
                // The paymentId from the proof of payment is sent to the backend; a JSONException
                // from building the log text is only logged and shows no message.
                val confirm = data?.getParcelableExtra<PaymentConfirmation>(PaymentActivity.EXTRA_RESULT_CONFIRMATION)
                if (confirm != null) {
                    try {
                        Log.i("paymentExample", confirm.toJSONObject().toString(4))
                        confirmPayPalPayment(confirm.proofOfPayment.paymentId)
                    } catch (e: JSONException) {
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e)
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("paymentExample", "The user canceled.")
                setErrorMessage(R.string.take_away_error_payment_canceled)
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.")
                setErrorMessage()
            } else {
                setErrorMessage()
            }
        } else if (requestCode == REQUEST_VIPPS) {
            // The "data" extra is URL-decoded and parsed as a URI, and its status query parameter
            // is read as an int; status=150 counts as success, while status=200 or no status shows
            // nothing.
            val result = data?.extras?.get("data")?.toString()
            if (resultCode == Activity.RESULT_OK && result != null) {
                try {
                    val uri = Uri.parse(URLDecoder.decode(result, "UTF-8"))
                    val status = uri.getQueryParameter("status")
                    val statusCode = status?.toIntOrNull()
                    // Only status codes 100..199 count as a successful payment
                    if (statusCode != null && statusCode in 100..199) {
                        setSuccessMessage()
                    }
                } catch (e: Exception) {
                    // Any exception while decoding or parsing the result shows this fixed text.
                    setErrorMessage("Unable to process Vipps results")
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setErrorMessage(R.string.take_away_error_payment_canceled)
            } else {
                setErrorMessage()
            }
        }
    }

    private fun setSuccessMessage() {
        super.stopProgress(false)
        // Runs for both confirmed and pending payments, and clears the session token and local
        // cart.
        SessionToken.clearSessionToken()
        RealmCart.clear()

        if (!TextUtils.isEmpty(mSubmittedOrderText)) {
            tvMessage.text = mSubmittedOrderText
        } else {
            tvMessage.setText(R.string.take_away_payed)
        }

        tvMessage.visibility = View.VISIBLE
        // The share button appears only after success; error paths never touch it.
        btnShare.visibility = View.VISIBLE

        if (mApplyFFG) {
            activity?.finish()
        }
    }

    /**
     * Shows the given text with progress stopped.
     */
    private fun setErrorMessage(errorMessage: String) {
        super.stopProgress(true)
        tvMessage.text = errorMessage
        tvMessage.visibility = View.VISIBLE
    }

    /**
     * The default argument lets a call with no arguments show the generic payment error.
     */
    private fun setErrorMessage(errorMessageResId: Int = R.string.take_away_error_payment_error) {
        setErrorMessage(getString(errorMessageResId))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            returnToStore()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun returnToStore() {
        // If the host doesn't implement the listener, Up and Back do nothing here but are still
        // reported as handled.
        if (activity is BottomBarInteractionListener) {
            (activity as BottomBarInteractionListener).openFragmentById(R.id.btnProducts)
        }
    }

    override fun onBackPressed(): Boolean {
        returnToStore()
        // Always consumes the back press, so the payment screen is never popped by Back directly.
        return true
    }

    private fun share() {
        val title = realmGadget?.title ?: ""
        // The share text combines the formatted order text with the gadget title, which is empty
        // when there is no gadget, and a fixed link.
        val body = getString(R.string.share_order_text, title) + "  http://shop-backend.example/appm/APP_ID"
        ShareUtils.shareText(activity, body)
    }

    override fun onDestroyView() {
        // The PayPal service is stopped even when this payment type never started it.
        mAppSpiceHttpsManager.shouldStop()
        activity.stopService<PayPalService>()

        super.onDestroyView()
    }

    /**
     * The SerializedName entries map snake_case JSON keys; the code here reads clientKey, token
     * and orderId.
     */
    data class MidtransResponse(
        @SerializedName("redirect_url")
        var redirectUrl: String? = null,
        @SerializedName("client_key")
        var clientKey: String? = null,
        var url: String? = null,
        var token: String? = null,
        @SerializedName("order_id")
        var orderId: String? = null
    )

    /**
     * Only url is read here.
     */
    data class VippsResponse(
        var url: String? = null,
        var orderId: String?
    )

    companion object {
        /**
         * onActivityResult dispatches on these codes, so they must not collide with each other or
         * with STRIPE_DIALOG_REQUEST_CODE.
         */
        const val REQUEST_PAYPAL = 1
        const val REQUEST_VIPPS = 2
        const val VIPPS_PACKAGE = "no.dnb.vipps"

        const val ARG_PAYMENT = "payment"
        const val ARG_ADDRESS = "address"

        /**
         * The gadget id goes under the base class key; a null address is stored as null, so no
         * PayPal shipping address is set.
         */
        fun newInstance(gadgetId: Long, paymentType: String, address: String? = null): TakeAwayPaymentFragment {
            val fragment = TakeAwayPaymentFragment()

            val arguments = Bundle()
            arguments.putLong(ARG_GADGET_ID, gadgetId)
            arguments.putString(ARG_PAYMENT, paymentType)
            arguments.putString(ARG_ADDRESS, address)
            fragment.arguments = arguments
            return fragment
        }
    }
}

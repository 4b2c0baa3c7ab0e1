/*
 * Runs the take-away order processing screen: the payment method picker, custom text fields,
 * priced drop-down add-ons, discount and delivery choices, and the price summary. The fragment is
 * a passive view for a presenter. onViewCreated attaches it and calls viewIsReady,
 * onActivityCreated passes the parcelled order from the arguments, and the presenter then calls
 * the override methods to build and fill the views. Button clicks and results from the login,
 * discount and delivery screens go back to the presenter. A shared mass validator and the list of
 * drop-down holders keep the user's input until it is validated and read at submission time.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import com.lannoren.appmakerstorenative.GadgetActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ShowUserActivity
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.realm.CustomOrderField
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.data.realm.TADropDownOption
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.payment.TakeAwayPaymentFragment
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier
import com.lannoren.appmakerstorenative.utils.KeyboardUtil
import com.lannoren.appmakerstorenative.utils.METMassValidator
import com.lannoren.appmakerstorenative.utils.METMassValidator.EmptyValidator
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedEditText
import com.rengwuxian.materialedittext.MaterialEditText
import kotlinx.android.synthetic.main.fragment_gadget_take_away_cart_process_order.*

class TakeAwayProcessOrderFragment : TakeAwayBaseFragment(), View.OnClickListener,
        TakeAwayDeliveryChooserFragment.DeliveryChooserListener, TakeAwayProcessOrderView {

    // Set only by initPaymentSolutions; updatePaymentSolutionsSpinner reads it, so calling that
    // first throws UninitializedPropertyAccessException.
    private lateinit var mAvailablePaymentSolutions: List<PaymentSolution>
    // Stays null until initAndShowCustomFields runs, and also when the settings have no custom
    // fields; customFieldsValues then returns null.
    private var mCustomFields: List<EditText>? = null
    // One holder per configured drop-down, in settings order; initDropDowns rebuilds it, and the
    // pricing, validation and value-collection methods all iterate it.
    private val mDropDownHolders: MutableList<DropDownHolder> = mutableListOf()
    // Collects validators for mandatory edit texts, added by showAdditionalTextBlock and
    // initAndShowCustomFields and run by validateEditTexts.
    private val mValidator = METMassValidator()

    // Created once per fragment instance, so it outlives view recreation; it is attached in
    // onViewCreated and detached in onDestroyView.
    private val mPresenter: TakeAwayProcessOrderMvpPresenter = TakeAwayProcessOrderPresenter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // While the back stack is popping, no layout is inflated; with a null view Android skips
        // onViewCreated, and onActivityCreated checks the same flag.
        return if (isPoppingBackStack) null else
            inflater.inflate(R.layout.fragment_gadget_take_away_cart_process_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        btnContinue.setOnClickListener(this)
        btnChooseDeliveryType.setOnClickListener(this)

        // Runs before the presenter is attached, so in FFG mode the payment views are hidden
        // before the presenter fills anything.
        initFfgAppSettings()

        // Drops validators registered against a previous view's edit texts before the presenter
        // registers new ones.
        mValidator.clear()

        // The view is attached before viewIsReady so that the presenter's callbacks during setup
        // reach this fragment.
        mPresenter.attachView(this)
        mPresenter.viewIsReady()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isPoppingBackStack) {
            setActionBarTitle()
            extractArgs()
        }
    }

    private fun extractArgs() {
        // Throws if the arguments are missing; newInstance stores the order under this key.
        val order: TakeAwayOrder = arguments!!.getParcelable(TAKE_AWAY_CART_ITEMS_RESPONSE)
        mPresenter.initOrderFromArgs(order)
    }


    private fun setActionBarTitle() {
        val titleId = if (applyFFG) R.string.process_order_ffg else R.string.process_order
        ActionBarUtils.setTitle(activity, getString(titleId))
    }

    // Read on demand, so the presenter gets whatever text is in the field at that moment.
    override val additionalTextBlock: String
        get() = etBlockText.text.toString()

    override fun showAdditionalDiscountsChooser() {
        btnAdditionalDiscount.visibility = View.VISIBLE
        btnAdditionalDiscount.setOnClickListener(this)
        // The button is hidden until the presenter calls this; only then does it get a click
        // listener and a label ending in a colon.
        tvAdditionalDiscountLabel.text = getString(R.string.additional_discount) + ":"
    }

    override fun setAdditionalDiscountText(discountValue: String) {
        tvAdditionalDiscount.text = discountValue
    }

    override fun setAdditionalDiscountVisible(visible: Boolean) {
        if (visible) {
            tvAdditionalDiscount.visibility = View.VISIBLE
            tvAdditionalDiscountLabel.visibility = View.VISIBLE
        } else {
            tvAdditionalDiscount.visibility = View.GONE
            tvAdditionalDiscountLabel.visibility = View.GONE
        }
    }

    override fun hideDeliveryTypes() {
        tvDeliveryTypeTitle.visibility = View.GONE
        btnChooseDeliveryType.visibility = View.GONE
    }

    // Both containers and the holder list are cleared before rebuilding, so repeated calls do not
    // duplicate rows; if the settings have no drop-downs, existing views are left untouched.
    override fun initDropDowns(settings: GadgetSettings) {
        val dropDowns = settings.takeAwayDropDowns

        if (dropDowns != null) {
            val layoutInflater: LayoutInflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            llDropDowns.removeAllViews()
            llAdditionalFields.removeAllViews()
            mDropDownHolders.clear()

            for (dropDown in dropDowns) {
                val titleAndValueViewItem: View = layoutInflater.inflate(R.layout.fragment_gadget_take_away_process_order_additional_field, llAdditionalFields, false)
                val spinnerWithTitle: View = layoutInflater.inflate(R.layout.spinner_with_title, llDropDowns, false)
                // copyFromRealm gives the holder an unmanaged copy; each selection change tells
                // the presenter, which can then recompute prices.
                val holder = DropDownHolder(titleAndValueViewItem, spinnerWithTitle, realm.copyFromRealm(dropDown), currency, { mPresenter.onOptionsValuesChanged() })
                mDropDownHolders.add(holder)
                llDropDowns.addView(spinnerWithTitle)
                llAdditionalFields.addView(titleAndValueViewItem)
            }
        }
    }


    // Shows the holders that apply to the current order type, writes each one's option price and
    // label, and returns the sum of the selected prices. Example: for pickup with a general holder
    // at 2.5 and a delivery-only holder at 3.0, only the first is shown and 2.5 is returned. A
    // visible holder with nothing selected shows 0 and adds nothing.
    override fun updateDropDownsAndGetAmount(isDelivery: Boolean): Double {
        var amount = 0.0

        for (holder: DropDownHolder in mDropDownHolders) {
            val isDeliveryRelated = holder.taDropDown.isDeliveryRelated

            // This is equivalent to isDelivery || !isDeliveryRelated: delivery-related holders
            // appear only for delivery orders.
            if ((isDelivery && isDeliveryRelated) || (!isDeliveryRelated)) {
                holder.setVisible(true)
                val option: TADropDownOption? = holder.selectedOption
                if (option != null) {
                    amount += option.price.toDouble()
                    holder.setAmount(option.price)
                    holder.setLabel(option.option)
                } else
                    holder.setAmount(0.0f)

            } else holder.setVisible(false)
        }
        return amount
    }

    // Maps each drop-down id to its selected option id for submission, skipping holders with no
    // selection and delivery-related holders when the order is not a delivery.
    override fun getDropDownsValues(isDelivery: Boolean): Map<Long, Long?> {
        val map: MutableMap<Long, Long?> = mutableMapOf()
        for (holder: DropDownHolder in mDropDownHolders) {
            val isDeliveryRelated: Boolean = holder.taDropDown.isDeliveryRelated

            if (holder.selectedOption == null || (!isDelivery && isDeliveryRelated)) continue

            map[holder.taDropDown.id] = holder.selectedOption?.id
        }
        return map

    }

    // Stops at the first obligatory holder that applies to the order type and has no selection,
    // shows an error naming it, and returns false; later holders are not checked.
    override fun validateDropDowns(isDelivery: Boolean): Boolean {
        for (holder: DropDownHolder in mDropDownHolders) {
            val isDeliveryRelated: Boolean = holder.taDropDown.isDeliveryRelated

            if ((((((holder.selectedOption == null && holder.taDropDown.isObligatory) && (((isDelivery) && (isDeliveryRelated)) || (!isDeliveryRelated))))))) {
                val error: String = getString(R.string.you_have_to_choose, holder.taDropDown.name)
                showError(error)
                return false
            }
        }
        return true
    }

    override fun setDiscountText(totalDiscountWithCurrency: String) {
        tvDiscount.text = totalDiscountWithCurrency
        tvDiscount.visibility = View.VISIBLE
        tvDiscountLabel.visibility = View.VISIBLE
    }

    // A null or empty tax title falls back to the default label. Example: title "VAT" and percent
    // 21f give the label "VAT 21.0%:".
    override fun setTaxesTexts(taxTitle: String?, taxAmount: String, taxPercent: Float) {
        tvTax.visibility = View.VISIBLE
        tvTaxLabel.visibility = View.VISIBLE

        val title = if(TextUtils.isEmpty(taxTitle)) getString(R.string.take_away_including_tax_label) else taxTitle

        tvTaxLabel.text = "$title $taxPercent%:"
        tvTax.text = taxAmount
    }

    override fun setPricesBlockVisible(show: Boolean) {
        llPricesBlock.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setTotalPayText(totalPriceWithText: String) {
        tvTotalPay.text = totalPriceWithText
    }

    override fun setOrderTotalText(totalOrderWithCurrency: String) {
        tvOrderTotal.text = totalOrderWithCurrency
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnContinue -> {
                KeyboardUtil.hide(etBlockText)
                mPresenter.onContinueButtonPressed()
            }
            R.id.btnChooseDeliveryType -> mPresenter.onChooseDeliveryPressed()
            R.id.btnAdditionalDiscount -> mPresenter.onChooseDiscountPressed()
        }
    }

    // The chooser runs inside a GadgetActivity started for a result; onActivityResult picks it up
    // by REQUEST_CODE. fragment.arguments!! relies on newInstance having set the arguments.
    override fun openDiscountsChooser(discounts: List<Discount>) {
        val fragment = TakeAwayDiscountChooserFragment.newInstance(ArrayList(discounts))

        startActivityForResult(GadgetActivity.getStartIntent(activity!!, fragment.javaClass.name, fragment.arguments!!),
                TakeAwayDiscountChooserFragment.REQUEST_CODE)
    }

    // The chooser is added over this fragment in the same container and on the back stack; with
    // this fragment as target, it reports back through onDeliveryChosen.
    override fun startDeliveryChooserFragment(deliveryType: String?, deliveryLocation: DeliveryLocation?) {
        val fragment = TakeAwayDeliveryChooserFragment.newInstance(gadgetId, deliveryType, deliveryLocation)
        fragment.setTargetFragment(this, 0)
        activity!!.supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit()
    }

    override fun setDeliveryPriceText(deliveryPrice: String) {
        tvDeliveryPrice.visibility = View.VISIBLE
        tvDeliveryPriceLabel.visibility = View.VISIBLE
        tvDeliveryPrice.text = deliveryPrice
    }

    // The action bar title is always reset to this screen's title. A null intent stops there
    // without telling the presenter, and a missing type extra counts as TYPE_PICKUP.
    override fun onDeliveryChosen(intent: Intent?) {
        setActionBarTitle()
        if (intent != null) {
            val deliveryType = intent.getIntExtra(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_TYPE, TakeAwayDeliveryChooserFragment.TYPE_PICKUP)
            val deliveryLocation: DeliveryLocation? = intent.getParcelableExtra(TakeAwayDeliveryChooserFragment.ARG_DELIVERY_LOCATION)

            mPresenter.onDeliverySelected(deliveryType, deliveryLocation)
        }
    }

    override fun setDeliveryBtnText(resId: Int) {
        btnChooseDeliveryType.setText(resId)
    }

    // The payment fragment gets the alias of the method currently selected in the spinner.
    override fun openFinishFragment(deliveryAddress: String?) {
        openChildFragment(TakeAwayPaymentFragment.newInstance(gadgetId, getCurrentPaymentSolution(), deliveryAddress), true)
    }

    // goToLogin chooses between the login texts and the fill-in-profile texts, and between
    // starting ShowUserActivity for login or for profile editing; cancel only dismisses the
    // dialog.
    override fun showLoginDialog(goToLogin: Boolean) {

        val titleId = if (goToLogin) R.string.take_away_login_title else R.string.take_away_fill_additional_title
        val messageId = if (goToLogin) R.string.take_away_login_message else R.string.take_away_fill_additional_message
        val buttonTextId = if (goToLogin) R.string.take_away_login_button else R.string.take_away_fill_additional_button

        AlertDialog.Builder(activity!!)
                .setMessage(messageId)
                .setTitle(titleId)
                .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(buttonTextId) { _, _ ->
                    if (goToLogin) ShowUserActivity.startWithLogin(this)
                    else ShowUserActivity.startWithEditProfile(this)
                }.show()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than RESULT_OK are ignored, as are request codes not listed here.
        if (resultCode == Activity.RESULT_OK)
            when (requestCode) {
                ShowUserActivity.REQUEST_LOGIN ->
                    mPresenter.onUserAuthorized()
                TakeAwayDiscountChooserFragment.REQUEST_CODE ->
                    processDiscountChooserActivityResult(data)
            }


    }

    // The discount button shows the chosen discount's toString; the presenter is notified even
    // when no discount came back.
    private fun processDiscountChooserActivityResult(data: Intent?) {
        val discount: Discount? = data?.getParcelableExtra(TakeAwayDiscountChooserFragment.ARG_DISCOUNT)

        discount?.let {
            btnAdditionalDiscount.text = it.toString()
        }

        mPresenter.onDiscountSelected(discount)
    }

    // A colon is added only when the label lacks one. Example: "Address" and "Main St" give
    // "Address: Main St".
    override fun showDeliveryAddress(delivery: String) {
        var address = getString(R.string.address)

        if (!address.endsWith(":"))
            address += ":"

        address += " " + delivery

        tvFixedAddress.visibility = View.VISIBLE
        tvFixedAddress.text = address
    }

    // Makes the text block mandatory: an empty-check validator is registered and the hint gets an
    // asterisk.
    override fun showAdditionalTextBlock() {
        mValidator.add(etBlockText,
                EmptyValidator(getString(R.string.take_away_error_text_block_is_mandatory)))

        etBlockText.setHint(getString(R.string.take_away_title_text_block) + "*")
        etBlockText.visibility = View.VISIBLE
    }


    // Each tag holds the field id set in initAndShowCustomFields; if two fields share an id,
    // associate keeps the later value.
    override val customFieldsValues: Map<Long, String>?
        get() = mCustomFields?.associate { (it.tag as Long) to it.text.toString() }


    // Payment types whose name lookup returns null are dropped. The spinner is always filled; in
    // FFG mode it stays hidden and the method returns early. With exactly one solution, its name
    // is shown as text, while the hidden spinner still holds it for getCurrentPaymentSolution.
    override fun initPaymentSolutions(settings: GadgetSettings) {
        mAvailablePaymentSolutions = settings.paymentSolutions
                .map { PaymentSolution(it.value, PaymentSolution.getPaymentSolutionNameByType(activity!!, it.value)) }
                .filter { it.name != null }

        updatePaymentSolutionsSpinner(true)

        if (applyFFG) return

        if (mAvailablePaymentSolutions.size == 1) {
            spinnerPaymentSolution.visibility = View.GONE
            tvPaymentSolutionForOneItem.text = mAvailablePaymentSolutions[0].name
            tvPaymentSolutionForOneItem.visibility = View.VISIBLE
        }
    }

    // When allAvailable is false, only solutions whose alias appears in the offline list are kept.
    // The previous selection is restored if it is still offered; otherwise the new adapter's
    // default selection applies.
    override fun updatePaymentSolutionsSpinner(allAvailable: Boolean) {
        val availableSolutions = if (allAvailable) mAvailablePaymentSolutions
            else mAvailablePaymentSolutions.filter { PaymentSolution.getOfflineList().contains(it.alias) }

        //remember current item
        val currentItem: Any? = spinnerPaymentSolution.selectedItem

        // A custom dropdown item layout is used when CustomAppVerifier.isSushiPanda() returns
        // true, and the platform layout otherwise.
        val layoutId: Int = if (CustomAppVerifier.isSushiPanda()) R.layout.simple_spinner_dropdown_item else android.R.layout.simple_spinner_dropdown_item
        val paymentAdapter = ArrayAdapter(activity, layoutId, availableSolutions)
        spinnerPaymentSolution.adapter = paymentAdapter

        currentItem?.let { previousSelection ->
            if (availableSolutions.contains(previousSelection)) {
                val index = paymentAdapter.getPosition(previousSelection as PaymentSolution)
                spinnerPaymentSolution.setSelection(index)
            }
        }

    }

    // Builds one ThemedEditText per configured field and tags it with the field id for
    // customFieldsValues. Obligatory fields get an asterisk and an empty-check validator; with no
    // configured fields, mCustomFields becomes null.
    override fun initAndShowCustomFields(settings: GadgetSettings) {
        llCustomFields.removeAllViews()
        val customFields: List<CustomOrderField>? = settings.customOrderFields
        mCustomFields = customFields?.map { customOrderField ->
            val editText = ThemedEditText(activity)

            editText.setFloatingLabel(MaterialEditText.FLOATING_LABEL_NORMAL)
            if (customOrderField.isObligatory) {
                editText.setHint(customOrderField.title + "*")
                mValidator.add(editText, EmptyValidator(getString(R.string.formvalidations_empty)))
            } else editText.hint = customOrderField.title

            editText.tag = customOrderField.id
            llCustomFields.addView(editText)
            editText
        }
    }

    // True only when every registered validator passes.
    override fun validateEditTexts(): Boolean {
        return mValidator.validate()
    }


    // The spinner must have a selection, or the cast fails; a null alias falls back to "invoice".
    override fun getCurrentPaymentSolution(): String {
        val currentItem = spinnerPaymentSolution.selectedItem as PaymentSolution
        return currentItem.alias ?: "invoice"
    }

    override fun showDiscountNotSelectedAlert() {
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.error_you_have_to_choose_your_discount)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    override fun showDeliveryTypeNotSelectedAlert() {
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.please_choose_delivery_type)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    // okUnit runs only when the user accepts; cancel just dismisses the dialog.
    override fun showPrivacyPolicyDialog(privacyPolicyText: String, okUnit: () -> Unit) {
        AlertDialog.Builder(activity!!)
                .setMessage(privacyPolicyText)
                .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.take_away_accept_privacy_police) { _, _ -> okUnit() }
                .show()
    }

    // The message is the not-enough-points error, a newline, then the available-points label
    // followed by the count.
    override fun showLackOfPointsDialog(availablePoints: Int) {
        val message = getString(R.string.error_not_enough_points) +
                "\n" +
                getString(R.string.available_points_item_description) +
                ": " +
                availablePoints
        AlertDialog.Builder(activity!!)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    override fun startProgress() {
        super.startProgress()
        btnContinue.isEnabled = false
    }

    // With empty data, the continue button is disabled and removed from the layout.
    override fun stopProgress(isEmptyData: Boolean) {
        super.stopProgress(isEmptyData)
        btnContinue.isEnabled = !isEmptyData
        btnContinue.visibility = if (!isEmptyData) View.VISIBLE else View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // The presenter is detached before the view is torn down, so its later callbacks do not touch
    // destroyed views.
    override fun onDestroyView() {
        mPresenter.detachView()
        super.onDestroyView()
    }

    // In FFG mode, the payment picker is hidden and the total, discount and submit texts switch to
    // their FFG strings.
    private fun initFfgAppSettings() {
        if (!applyFFG) return

        tvPaymentSolutionLabel.visibility = View.GONE
        spinnerPaymentSolution.visibility = View.GONE

        tvTotalLabel.setText(R.string.order_details_amount_ffg)
        tvTotalPayLabel.setText(R.string.take_away_total_pay_label_ffg)
        tvDiscountLabel.setText(R.string.take_away_discount_ffg)

        btnContinue.setText(R.string.submit_order_ffg)

    }

    companion object {
        const val TAG = "TakeAwayCartFragment"
        const val TAKE_AWAY_CART_ITEMS_RESPONSE = "take_away_cart_items_response"
        const val TAG_FRAGMENT_PROCESS_ORDER = "tag_fragment_process_order"

        /**
         * Copies the given arguments into a new Bundle and adds the order under the key that
         * extractArgs reads.
         */
        fun newInstance(initialArgs: Bundle, response: TakeAwayOrder): TakeAwayProcessOrderFragment {
            val args = Bundle(initialArgs).apply {
                putParcelable(TAKE_AWAY_CART_ITEMS_RESPONSE, response)
            }
            return TakeAwayProcessOrderFragment().apply { arguments = args }
        }
    }
}

/*
 * Keeps the checkout's choices (order, delivery type and location, discount) and recomputes every
 * price line through updatePrices whenever one of them changes. Nothing is priced until a view is
 * attached and initOrderFromArgs has run, since updatePrices returns early without either;
 * viewIsReady also needs gadgetSettings. onContinueButtonPressed checks the delivery choice, the
 * view's fields and, for points, the login and balance. Then submit stores the order's form fields
 * per gadget for the payment screen.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.base.BaseGadgetMvpPresenter
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayProcessCartRequest
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.TakeAwayDeliveryChooserFragment.Companion.TYPE_DELIVERY
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.TakeAwayDeliveryChooserFragment.Companion.TYPE_NONE
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.TakeAwayDeliveryChooserFragment.Companion.TYPE_PICKUP
import java.util.Locale

/**
 * The checkout's prices and rules. To pay: the cart total less the chosen discount, plus the priced drop-down
 * options and the delivery price; the tax is included. Points cost one point per amountForPoints of it.
 */
class TakeAwayProcessOrderPresenter : BaseGadgetMvpPresenter<TakeAwayProcessOrderView>(), TakeAwayProcessOrderMvpPresenter {
    private var order: TakeAwayOrder? = null
    /**
     * Stays TYPE_NONE until the delivery chooser reports a choice, and continuing is refused until
     * then.
     */
    private var deliveryType = TYPE_NONE
    private var deliveryLocation: DeliveryLocation? = null
    private var discount: Discount? = null
    /**
     * The last computed amount to pay, read by the points check.
     */
    private var totalPay = 0.0

    override fun viewIsReady() {
        val settings = gadgetSettings ?: return
        view?.initPaymentSolutions(settings)
        view?.initDropDowns(settings)
        view?.initAndShowCustomFields(settings)
        if (!settings.discounts.isNullOrEmpty()) view?.showAdditionalDiscountsChooser()
        updatePrices()
    }

    override fun initOrderFromArgs(order: TakeAwayOrder) {
        this.order = order
        updatePrices()
    }

    override fun onOptionsValuesChanged() = updatePrices()

    private fun price(amount: Double) = String.format(Locale.US, "%.2f %s", amount, gadgetSettings?.currency?.code ?: "")

    /**
     * Rounds to cents: 3.456 gives 345.6, which Math.round makes 346, so 3.46.
     */
    private fun round(amount: Double) = Math.round(amount * 100) / 100.0

    private fun updatePrices() {
        val view = view ?: return
        val order = order ?: return
        val isDelivery = deliveryType == TYPE_DELIVERY
        val total = order.totalPrice
        // Only shown, never part of totalPay: initial price 5, price 4 and quantity 3 give 3.0;
        // unavailable lines are skipped.
        val itemsDiscount = order.items.filter { it.available }.sumOf { (it.initialPrice - it.price) * it.quantity }
        // Example: a total of 40 with a 10% discount gives 4.0; no discount gives 0.
        val discountAmount = round(total * (discount?.percent ?: 0f) / 100)
        val delivery = if (isDelivery) gadgetSettings?.deliveryPrice ?: 0.0 else 0.0
        // Example: 40 - 4 + drop-down options 2 + delivery 5 gives 43.0.
        totalPay = round(total - discountAmount + view.updateDropDownsAndGetAmount(isDelivery) + delivery)
        view.setOrderTotalText(price(total))
        if (itemsDiscount > 0) view.setDiscountText(price(round(itemsDiscount)))
        view.setAdditionalDiscountText("-" + price(discountAmount))
        view.setAdditionalDiscountVisible(discount != null)
        // Shown once a type is chosen; for pick-up it reads 0.
        if (deliveryType != TYPE_NONE) view.setDeliveryPriceText(price(delivery))
        // The tax is taken out of the gross: 43 at 20% gives 43 × (1 − 1/1.2) ≈ 7.17, and it isn't
        // added to totalPay.
        if (order.taxPercent > 0) view.setTaxesTexts(order.taxTitle, price(round(totalPay * (1 - 1 / (1 + order.taxPercent / 100.0)))), order.taxPercent)
        view.setTotalPayText(price(totalPay))
        view.setPricesBlockVisible(true)
        // Nothing to pay leaves no billing service to ask.
        view.updatePaymentSolutionsSpinner(totalPay > 0)
    }

    override fun onChooseDeliveryPressed() {
        // The chooser gets its type as a string; no choice yet gives null.
        val type = when (deliveryType) {
            TYPE_PICKUP -> "pick_up"
            TYPE_DELIVERY -> "delivery"
            else -> null
        }
        view?.startDeliveryChooserFragment(type, deliveryLocation)
    }

    override fun onDeliverySelected(deliveryType: Int, deliveryLocation: DeliveryLocation?) {
        this.deliveryType = deliveryType
        // Pick-up drops any earlier location, so the location is left out of the address and the
        // submitted fields.
        this.deliveryLocation = if (deliveryType == TYPE_DELIVERY) deliveryLocation else null
        view?.setDeliveryBtnText(if (deliveryType == TYPE_DELIVERY) R.string.take_away_delivery else R.string.take_away_pick_up)
        address()?.let { view?.showDeliveryAddress(it) }
        updatePrices()
    }

    /**
     * Joins the location's non-empty parts: A, empty, C and null give "A, C"; no location gives
     * null.
     */
    private fun address(): String? = deliveryLocation?.let { location ->
        listOf(location.address, location.zipcode, location.city, location.country).filter { !it.isNullOrEmpty() }.joinToString(", ")
    }

    override fun onChooseDiscountPressed() {
        val discounts = gadgetSettings?.discounts ?: return
        // copyFromRealm hands the view unmanaged copies; without a view Realm, the managed list is
        // passed instead.
        view?.openDiscountsChooser(view?.realmInstance?.copyFromRealm(discounts) ?: discounts)
    }

    override fun onDiscountSelected(discount: Discount?) {
        // A null choice keeps the previous discount and only shows an alert.
        if (discount == null) {
            view?.showDiscountNotSelectedAlert()
            return
        }
        this.discount = discount
        updatePrices()
    }

    override fun onUserAuthorized() = onContinueButtonPressed()

    override fun onContinueButtonPressed() {
        val view = view ?: return
        val isDelivery = deliveryType == TYPE_DELIVERY
        if (deliveryType == TYPE_NONE) {
            view.showDeliveryTypeNotSelectedAlert()
            return
        }
        // Edit texts are validated only once the drop-downs pass.
        if (!view.validateDropDowns(isDelivery) || !view.validateEditTexts()) return
        if (view.getCurrentPaymentSolution() == "points") {
            if (!UserToken.isAuthorized()) {
                view.showLoginDialog(true)
                return
            }
            // The balance is the entry for this gadget, else the one with gadgetId 0, else 0.
            val points = RealmUser.getUser()?.pointDetails?.let { list -> (list.firstOrNull { it.gadgetId == gadgetId } ?: list.firstOrNull { it.gadgetId == 0L })?.available } ?: 0
            val perPoint = gadgetSettings?.amountForPoints ?: 0.0
            // Example: 43 to pay at 10 per point needs ceil(4.3) = 5 points, so 4 available shows
            // the dialog. A missing or zero rate always shows it.
            if (perPoint <= 0 || points < Math.ceil(totalPay / perPoint)) {
                view.showLackOfPointsDialog(points)
                return
            }
        }
        // Signed-in users accepted the privacy policy when they signed up.
        val privacyPolicy = RealmAppStatus.getInstance().privacyPolicyText
        // For guests with a policy text, submit runs only from the dialog's callback.
        if (!UserToken.isAuthorized() && !privacyPolicy.isNullOrEmpty()) view.showPrivacyPolicyDialog(privacyPolicy) { submit() } else submit()
    }

    /** Keeps the choices for the payment screen's process request, and opens it. */
    private fun submit() {
        val view = view ?: return
        val isDelivery = deliveryType == TYPE_DELIVERY
        // Keys are the form field names, e.g. drop_downs[3] → 17 for option 17 of drop-down 3.
        val fields = mutableMapOf("delivery_type" to if (isDelivery) "delivery" else "pick_up")
        deliveryLocation?.let { fields["delivery_location_id"] = it.id.toString() }
        discount?.let { fields["discount_id"] = it.id.toString() }
        // Drop-downs with nothing chosen are left out.
        view.getDropDownsValues(isDelivery).forEach { (id, option) -> if (option != null) fields["drop_downs[$id]"] = option.toString() }
        view.customFieldsValues?.forEach { (id, value) -> fields["custom_fields[$id]"] = value }
        if (view.additionalTextBlock.isNotEmpty()) fields["text_block"] = view.additionalTextBlock
        // Replaces any fields stored earlier for this gadget.
        TakeAwayProcessCartRequest.orderFields[gadgetId] = fields
        // The address is null for pick-up.
        view.openFinishFragment(address())
    }
}

/*
 * TakeAwayProcessOrderPresenter calls these setters with prices already formatted as text. It has
 * the screen build its drop-downs, custom fields and payment list from GadgetSettings, asks it to
 * validate them, and reads back the entered values on submit.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.support.annotation.StringRes
import com.lannoren.appmakerstorenative.base.BaseGadgetMvpView
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings

/** The process-order screen, as its presenter drives it. */
interface TakeAwayProcessOrderView : BaseGadgetMvpView {
    val additionalTextBlock: String
    /**
     * The presenter skips the custom fields when this is null.
     */
    val customFieldsValues: Map<Long, String>?
    fun showAdditionalDiscountsChooser()
    fun setAdditionalDiscountText(discountValue: String)
    fun setAdditionalDiscountVisible(visible: Boolean)
    fun hideDeliveryTypes()
    fun initDropDowns(settings: GadgetSettings)
    /**
     * Refreshes the drop-downs for the given mode and returns what their choices add; the
     * presenter adds this to the amount to pay.
     */
    fun updateDropDownsAndGetAmount(isDelivery: Boolean): Double
    /**
     * Keyed by drop-down id; a null value means nothing is chosen, and the presenter leaves that
     * entry out.
     */
    fun getDropDownsValues(isDelivery: Boolean): Map<Long, Long?>
    fun validateDropDowns(isDelivery: Boolean): Boolean
    fun setDiscountText(totalDiscountWithCurrency: String)
    fun setTaxesTexts(taxTitle: String?, taxAmount: String, taxPercent: Float)
    fun setPricesBlockVisible(show: Boolean)
    fun setTotalPayText(totalPriceWithText: String)
    fun setOrderTotalText(totalOrderWithCurrency: String)
    fun openDiscountsChooser(discounts: List<Discount>)
    fun startDeliveryChooserFragment(deliveryType: String?, deliveryLocation: DeliveryLocation?)
    fun setDeliveryPriceText(deliveryPrice: String)
    fun setDeliveryBtnText(@StringRes resId: Int)
    fun openFinishFragment(deliveryAddress: String?)
    fun showLoginDialog(goToLogin: Boolean)
    fun showDeliveryAddress(delivery: String)
    fun showAdditionalTextBlock()
    fun initPaymentSolutions(settings: GadgetSettings)
    /**
     * The presenter passes whether anything is left to pay.
     */
    fun updatePaymentSolutionsSpinner(allAvailable: Boolean)
    fun initAndShowCustomFields(settings: GadgetSettings)
    fun validateEditTexts(): Boolean
    /**
     * The presenter compares this with "points".
     */
    fun getCurrentPaymentSolution(): String
    fun showDiscountNotSelectedAlert()
    fun showDeliveryTypeNotSelectedAlert()
    fun showPrivacyPolicyDialog(privacyPolicyText: String, okUnit: () -> Unit)
    fun showLackOfPointsDialog(availablePoints: Int)
}

/*
 * Checkout screen events for its presenter: lifecycle, the order to price, changed options, the
 * delivery and discount choosers' results, and the continue button, which
 * TakeAwayProcessOrderPresenter reruns from onUserAuthorized after login.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.realm.Discount

interface TakeAwayProcessOrderMvpPresenter {
    fun attachView(view: TakeAwayProcessOrderView)
    fun detachView()
    fun viewIsReady()
    fun initOrderFromArgs(order: TakeAwayOrder)
    fun onOptionsValuesChanged()
    fun onContinueButtonPressed()
    fun onChooseDeliveryPressed()
    fun onChooseDiscountPressed()
    fun onDeliverySelected(deliveryType: Int, deliveryLocation: DeliveryLocation?)
    fun onUserAuthorized()
    fun onDiscountSelected(discount: Discount?)
}

/*
 * Actions the product-details screen forwards to its presenter: lifecycle, restoring the shown
 * item, cart and share buttons, swiping between items, category picking, and the custom-price flow
 * whose result arrives in onCustomPriceSet.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

interface TakeAwayDetailsMvpPresenter {
    fun attachView(view: TakeAwayDetailsView)
    fun detachView()
    fun viewIsReady()
    fun restoreState(item: RealmTakeAwayItem?, returnToRootArg: Boolean)
    fun getCurrentItem(): RealmTakeAwayItem?
    fun onButtonAddToCartMainPressed()
    fun onButtonAddToCartPressed()
    fun onRemoveButtonPressed()
    fun onSharePressed()
    fun onSwipeNext(isNext: Boolean)
    fun onCategoryPickerPressed()
    fun onCategoryChooserPicked(item: RealmTakeAwayItem?)
    fun onButtonEditPricePressed()
    fun onCustomPriceSet(price: Float)
}

/*
 * Calls the details presenter makes on its screen: showing the current item, title and cart badge,
 * and opening the category chooser, custom-price dialog and minimum-quantity alert. It also moves
 * between child fragments, the root level and the cart, and reads back the chosen priced size and
 * subproduct ids.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import com.lannoren.appmakerstorenative.base.BaseGadgetMvpView
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayPrice

interface TakeAwayDetailsView : BaseGadgetMvpView {
    fun onCurrentItemReady(item: RealmTakeAwayItem)
    fun shareUrl(url: String)
    fun enableEditCustomPriceButton(enable: Boolean)
    fun adjustCategoryPicker()
    fun setActionBarTitle(item: RealmTakeAwayItem?)
    fun showCategoryChooser(item: RealmTakeAwayItem?)
    fun showBaseQtyMinAmountAlert(qty: Int, okUnit: () -> Unit)
    fun updateBadge(qty: Int, qtyInPack: Int?)
    fun initCustomPriceViews(enable: Boolean)
    fun showCustomPriceDialog(item: RealmTakeAwayItem)
    fun getSelectedPricedSize(): TakeAwayPrice?
    fun getSubproductsIds(): ArrayList<Int>
    fun loadChildFragment(item: RealmTakeAwayItem, addToBackStack: Boolean, returnToRoot: Boolean)
    fun openRootLevel()
    fun openCart()
}

/*
 * What the cart presenter drives on screen: the rows with partial or full refresh, the total and
 * optional tax, the badge, the unavailable-products dialog, and opening order processing.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import com.lannoren.appmakerstorenative.base.BaseGadgetMvpView
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder

interface TakeAwayCartView : BaseGadgetMvpView {
    fun showUnavailableProductsRemovalDialog()
    fun initAdapter(cartItems: List<CartAdapter.CartItem>, callback: CartAdapter.CartCallback)
    fun setTotalAmount(totalWithTax: Double)
    fun setPricesBlockVisible(show: Boolean)
    fun setTaxes(taxTitle: String?, taxPercent: Float, taxAmount: Double)
    fun setBottomBarBadgeCount(totalItemsCount: Int)
    fun updateAdapterData(cartItems: List<CartAdapter.CartItem>)
    fun updateAdapterDataAfterRemoval(cartItems: List<CartAdapter.CartItem>, index: Int)
    fun openProcessOrderFragment(order: TakeAwayOrder)
}

/*
 * load() replaces the order and its lines, records each product's total quantity in mSaved, copies
 * those totals to CartController, and rebuilds the rows. recalculate() redraws the totals and ends
 * with save(), which sends only the products whose total differs from mSaved. Every request runs
 * on the view's single-thread spice manager, so saves and reloads run one after another in the
 * order they are issued. mLines holds the cart. mItems is derived from it by buildItems() and must
 * be rebuilt after every change to mLines.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.base.BaseGadgetMvpPresenter
import com.lannoren.appmakerstorenative.data.entity.OrderItem
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayUpdateCartEntity
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayShowCartItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayUpdateCartRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.CartAdapter.Companion.TYPE_AVAILABLE_HEADER
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.CartAdapter.Companion.TYPE_PRODUCT
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.CartAdapter.Companion.TYPE_SUBPRODUCT
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.CartAdapter.Companion.TYPE_UNAVAILABLE_HEADER
import com.lannoren.appmakerstorenative.managers.CartController

/**
 * The server's cart as rows (available lines, then unavailable ones under their header); each change of
 * quantities goes to the server, per product, as it is made (in turn, so that leaving the screen loses none).
 */
class TakeAwayCartPresenter : BaseGadgetMvpPresenter<TakeAwayCartView>(), TakeAwayCartMvpPresenter, CartAdapter.CartCallback {
    /**
     * The last loaded order, which supplies the tax title and percent.
     */
    private var mOrder: TakeAwayOrder? = null
    private val mLines = ArrayList<OrderItem>()
    private val mItems = ArrayList<CartAdapter.CartItem>()
    /** Each product's quantity as the server has it. */
    private var mSaved: Map<Long, Int> = emptyMap()

    /**
     * The first load has nothing to do afterwards.
     */
    override fun viewIsReady() = load { }

    private fun load(then: (TakeAwayOrder) -> Unit) {
        view?.startProgress()
        view?.singleThreadSpiceManager?.execute(TakeAwayShowCartItemsRequest(gadgetId), object : RequestListener<TakeAwayOrder> {
            override fun onRequestSuccess(result: TakeAwayOrder?) {
                // A null result is treated as an empty cart.
                val order = result ?: TakeAwayOrder()
                mOrder = order
                mLines.clear()
                mLines.addAll(order.items ?: emptyList())
                mSaved = quantities()
                // Local product counts are set to match what the server holds.
                CartController.setProductCounts(view?.realmInstance, gadgetId, mSaved)
                buildItems()
                view?.initAdapter(mItems, this@TakeAwayCartPresenter)
                recalculate()
                view?.stopProgress(mLines.isEmpty())
                // The fresh order is passed on. goOn uses it to open order processing.
                then(order)
            }

            override fun onRequestFailure(throwable: Throwable) {
                // Rows from an earlier load stay on screen.
                view?.stopProgress(mLines.isEmpty())
                view?.showError(R.string.error_request_error)
            }
        })
    }

    /**
     * Lines of the same product are summed. Example: two lines of product 7 with quantities 1 and
     * 2, and one line of product 9 with 4, give {7: 3, 9: 4}.
     */
    private fun quantities(): Map<Long, Int> = mLines.groupBy { it.product.id }.mapValues { e -> e.value.sumOf { it.quantity } }

    private fun buildItems() {
        mItems.clear()
        // Available lines come first, then unavailable ones.
        for (available in listOf(true, false)) {
            val group = mLines.filter { it.available == available }
            if (group.isEmpty()) continue
            // The unavailable group always gets a header. The available group gets one only when
            // some lines are unavailable. Example: 3 available lines alone have no header, while 2
            // available plus 1 unavailable have both headers.
            if (!available || group.size < mLines.size)
                mItems.add(CartAdapter.CartItem(if (available) TYPE_AVAILABLE_HEADER else TYPE_UNAVAILABLE_HEADER, null, null, 0, available))
            for (line in group) {
                // A product's row and its subproduct rows all carry line.id.
                mItems.add(CartAdapter.CartItem(TYPE_PRODUCT, line, gadgetId, line.id, available))
                line.subProducts?.forEach { mItems.add(CartAdapter.CartItem(TYPE_SUBPRODUCT, it, gadgetId, line.id, available)) }
            }
        }
    }

    /** Sends the products whose quantity changed here (0 for those taken out), then runs [then]. */
    private fun save(then: () -> Unit) {
        val now = quantities()
        // The union of keys lets a product taken out be sent as 0. Example: mSaved {7: 3, 9: 4}
        // and now {7: 1} give 7 → 1 and 9 → 0.
        val changes = (mSaved.keys + now.keys).filter { now[it] != mSaved[it] }.map { TakeAwayUpdateCartEntity.Item(it, now[it] ?: 0) }
        // With no changes, [then] runs at once and no request is made.
        if (changes.isEmpty()) return then()
        // Taken as saved at once, so that a save queued behind this one sends none of it again; a refusal reloads.
        mSaved = now
        view?.singleThreadSpiceManager?.execute(TakeAwayUpdateCartRequest(gadgetId, changes), object : RequestListener<Void> {
            override fun onRequestSuccess(result: Void?) {
                // Local counts change only after the server has accepted the change.
                CartController.setProductCounts(view?.realmInstance, gadgetId, now)
                then()
            }

            override fun onRequestFailure(throwable: Throwable) {
                view?.showError(R.string.error_request_error)
                // The reload brings mSaved and the rows back in line with the server. [then] is
                // not run, so a failed save before checkout opens nothing.
                load { }
            }
        })
    }

    override fun recalculate() {
        var total = 0.0
        var count = 0
        for (line in mLines) {
            count += line.quantity
            // Unavailable lines count toward the badge but not the total. Example: price 5.0,
            // subproducts 1.0 and 0.5, quantity 2 give (5 + 1.5) × 2 = 13.0.
            if (line.available) total += (line.price + (line.subProducts?.sumOf { it.price } ?: 0.0)) * line.quantity
        }
        val percent = mOrder?.taxPercent ?: 0f
        view?.setTotalAmount(total)
        // Tax is taken as already included in the total. Example: total 110 at 10% gives 110 × (1
        // − 1 / 1.1) = 10.
        if (percent > 0) view?.setTaxes(mOrder?.taxTitle, percent, total * (1 - 1 / (1 + percent / 100.0)))
        view?.setBottomBarBadgeCount(count)
        view?.setPricesBlockVisible(total > 0)
        // Every recalculation also sends the quantities that changed.
        save { }
    }

    override fun onCartItemRemoved(cartItem: CartAdapter.CartItem) {
        // Rows keep the item they were bound with while the rows are rebuilt, so the row is found by its line.
        val index = mItems.indexOfFirst { it.orderItem === cartItem.orderItem }
        val rows = mItems.size
        mLines.remove(cartItem.orderItem)
        buildItems()
        // If exactly one row went away, the view gets a partial update at index. If more went
        // (subproduct rows, or a header left empty), it refreshes every row.
        if (rows - mItems.size == 1) view?.updateAdapterDataAfterRemoval(mItems, index) else view?.updateAdapterData(mItems)
        view?.stopProgress(mLines.isEmpty())
    }

    override fun onRemoveAllUnavailable() {
        mLines.removeAll { !it.available }
        buildItems()
        view?.updateAdapterData(mItems)
        // The save inside recalculate sends 0 for each unavailable product that was removed.
        recalculate()
        view?.stopProgress(mLines.isEmpty())
    }

    override fun onContinuePressed() {
        if (mLines.any { !it.available }) view?.showUnavailableProductsRemovalDialog() else goOn()
    }

    override fun onDeleteAndContinuePressed() {
        // That removal's save is queued before the save in goOn, so the server drops them first.
        onRemoveAllUnavailable()
        goOn()
    }

    override fun onContinueWithoutDeletePressed() = goOn()

    /** The order goes on with the cart as the server now has it. */
    private fun goOn() {
        // With no available lines there is nothing to order.
        if (mLines.none { it.available }) return
        // Saves, then reloads, so order processing receives the server's cart after these changes.
        save { load { view?.openProcessOrderFragment(it) } }
    }

    /**
     * Changes not yet sent go to the server when the screen is paused.
     */
    override fun onPause() = save { }
}

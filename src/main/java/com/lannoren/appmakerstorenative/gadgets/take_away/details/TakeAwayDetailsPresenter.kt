/*
 * Presenter for a take-away product details screen. It shows one current item, either restored or
 * fetched by parentId, and moves between neighbouring products on swipes, climbing into
 * neighbouring categories when the server answers 404. It also runs cart add and remove with
 * optimistic local updates that are rolled back when the server refuses or the request fails.
 * Every action reads the shared mTakeAwayItem. An async Realm query over the cart refreshes the
 * badge and the custom price button on each cart change. viewIsReady reads the gadget settings
 * before any item logic runs, and detachView drops the cart listener.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.base.BaseGadgetMvpPresenter
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartEntity
import com.lannoren.appmakerstorenative.data.entity.TakeAwayAddToCartResponse
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.ErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddRemoveCartFastRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayAddToCartRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayItemRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayNextCategoryRequest
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayNextItemRequest
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.gadgets.take_away.activity.AutoScrollPositionsHolder
import com.lannoren.appmakerstorenative.managers.CartController
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.utils.ListUtils

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.net.HttpURLConnection

import kotlin.math.abs

class TakeAwayDetailsPresenter : BaseGadgetMvpPresenter<TakeAwayDetailsView>(), TakeAwayDetailsMvpPresenter {
    companion object {
        /**
         * Minimum gap in milliseconds between accepted presses in removeOrAddAvailable, which only
         * onRemoveButtonPressed consults.
         */
        const val SEND_RESPONSE_THRESHOLD = 500
    }

    /**
     * Item on screen; swipes replace it, and the cart, share and price actions do nothing while it
     * is null.
     */
    private var mTakeAwayItem: RealmTakeAwayItem? = null
    /**
     * Kept so the async cart query and its listener stay referenced until detachView removes the
     * listeners.
     */
    private var mCartResults: RealmResults<RealmCart>? = null
    /**
     * Time of the last accepted remove press, in System.currentTimeMillis units.
     */
    private var mLastRequestTime: Long = 0L
    /**
     * Copied from gadgetSettings once in initGadgetSettings; defaults stay false if there are no
     * settings.
     */
    private var applyFFG = false
    private var allowCustomPrices = false
    private var isAllowPurchaseWithZeroPrice = false
    /**
     * When true, the category picker opens the root level instead of the chooser; set by
     * checkCategoryPickerMode.
     */
    private var mCategoryPickerModeReturnToRoot = false

    /**
     * Settings are read first because onCurrentItemReady calls initCustomPriceViews, which depends
     * on allowCustomPrices.
     */
    override fun viewIsReady() {
        initGadgetSettings()
        view?.adjustCategoryPicker()

        // With no item and parentId <= 0, onCurrentItemReady is still called but returns at once
        // because mTakeAwayItem is null.
        if (mTakeAwayItem != null || parentId <= 0) {
            onCurrentItemReady()
        } else {
            fetchCurrentItem(parentId)
        }

        initCartListener()
    }

    private fun initGadgetSettings() {
        gadgetSettings?.let {
            applyFFG = it.isApplyFFG
            allowCustomPrices = it.isAllowCustomPrices
            isAllowPurchaseWithZeroPrice = it.isAllowPurchaseWithZeroPrice
        }
    }

    /**
     * The custom price is editable only while none of this product is in the cart; with 2 added,
     * the button is disabled.
     */
    private fun checkCustomPriceBtnState() {
        if (allowCustomPrices) {
            view?.enableEditCustomPriceButton(addedQuantity == 0)
        }
    }

    /**
     * A restored item lets viewIsReady skip the network fetch.
     */
    override fun restoreState(item: RealmTakeAwayItem?, returnToRootArg: Boolean) {
        mTakeAwayItem = item
        checkCategoryPickerMode(item, returnToRootArg)
    }

    /**
     * A restored item keeps the mode it was given. Only without an item is the mode derived from
     * the stored category rows of this gadget.
     */
    private fun checkCategoryPickerMode(item: RealmTakeAwayItem?, returnToRootArg: Boolean) {
        if (item == null) {
            // With at most one category the picker leads back to the root level
            view?.realmInstance?.run {
                mCategoryPickerModeReturnToRoot = where(RealmGadgetItem::class.java).equalTo("gadgetId", gadgetId).equalTo("type", "category").count() <= 1
            }
        } else {
            mCategoryPickerModeReturnToRoot = returnToRootArg
        }
    }

    override fun onCategoryPickerPressed() {
        if (mCategoryPickerModeReturnToRoot) {
            view?.openRootLevel()
        } else {
            view?.showCategoryChooser(mTakeAwayItem)
        }
    }

    /**
     * findAllAsync returns at once; the listener fires when the query first loads and again on
     * every change to RealmCart rows.
     */
    private fun initCartListener() {
        mCartResults = view?.realmInstance?.where(RealmCart::class.java)?.findAllAsync()

        mCartResults?.addChangeListener(RealmChangeListener<RealmResults<RealmCart>> {
            onCartUpdated()
        })
    }

    private fun onCartUpdated() {
        updateBadge()
        checkCustomPriceBtnState()
    }

    /**
     * A category holding products is first resolved to the first entry of its "items" listing from
     * the starting page, then opened; an empty one is opened as is.
     */
    override fun onCategoryChooserPicked(item: RealmTakeAwayItem?) {
        if (item == null) {
            return
        }

        if (item.productsCount > 0) {
            view?.startProgress()
            view?.spiceManager?.execute(TakeAwayGadgetItemsRequest(gadgetId, item.id, 1, EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX,
                    "items"), object : RequestListener<TakeAwayGadgetItemWrapper> {
                override fun onRequestSuccess(itemWrapper: TakeAwayGadgetItemWrapper?) {
                    view?.stopProgress(false)
                    var item = itemWrapper?.items?.firstOrNull()
                    if (isViewAttached && item != null) {
                        // The opened item inherits the current rootItem so that later
                        // neighbour-category lookups can climb back up.
                        item.rootItem = mTakeAwayItem?.rootItem
                        openChildFragment(item)
                    }
                }

                override fun onRequestFailure(throwable: Throwable) {
                    view?.stopProgress(false)
                }
            })
        } else {
            openChildFragment(item)
        }
    }

    private fun openChildFragment(item: RealmTakeAwayItem) {
        view?.loadChildFragment(item, addToBackStack = false, returnToRoot = mCategoryPickerModeReturnToRoot)
    }

    /**
     * Order matters here. The view gets the item first, then the badge and price state are
     * computed from it, then the missing neighbours are prefetched.
     */
    private fun onCurrentItemReady() {
        mTakeAwayItem?.let {
            view?.onCurrentItemReady(it)
            view?.setActionBarTitle(it)
            onCartUpdated()
            initCustomPriceViews()
            startCaching()
        }
    }

    /**
     * AutoScrollPositionsHolder receives the new item's parentId and id before the view is
     * refreshed.
     */
    private fun updateCurrentItem(takeAwayGadgetItem: RealmTakeAwayItem) {
        mTakeAwayItem = takeAwayGadgetItem
        AutoScrollPositionsHolder.addCategoryId(takeAwayGadgetItem.parentId, takeAwayGadgetItem.id)
        onCurrentItemReady()
    }

    /**
     * With update false, this only fills the prev/next links as a prefetch. With update true, it
     * also shows the neighbour, and a 404 hands off to openNeighborCategory. Network loss is
     * ignored silently.
     */
    private fun fetchNeighborItem(initialItem: RealmTakeAwayItem, isNext: Boolean, update: Boolean) {
        view?.spiceManager?.execute(TakeAwayNextItemRequest(gadgetId, initialItem.id, isNext),
                object : ErrorRequestListener<RealmTakeAwayItem> {
                    override fun onNoNetwork() {}

                    override fun onRequestSuccess(item: RealmTakeAwayItem?) {
                        if (isViewAttached && item != null) {
                            // The link is cached even for a user swipe, so swiping back uses it
                            // without a request.
                            setCachedItem(initialItem, item, isNext)
                            if (update) {
                                // The neighbour keeps the same rootItem because it sits in the
                                // same category branch.
                                item.rootItem = mTakeAwayItem?.rootItem
                                updateCurrentItem(item)
                            }
                        }
                    }

                    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                        // Prefetch failures are ignored; only a user-triggered swipe moves on to
                        // the next category.
                        if (isViewAttached && statusCode == HttpURLConnection.HTTP_NOT_FOUND && update) {
                            openNeighborCategory(isNext, mTakeAwayItem)
                        }
                    }
                })
    }

    /**
     * Asks for the neighbour of the node identified by category.parentId. On a 404 it retries with
     * category.rootItem, so each failure climbs one level, and the climbing stops once rootItem is
     * null.
     */
    private fun openNeighborCategory(isNext: Boolean, category: RealmTakeAwayItem?) {
        if (category == null) {
            return
        }

        view?.spiceManager?.execute(TakeAwayNextCategoryRequest(gadgetId, category.parentId!!, isNext),
                object : ErrorRequestListener<RealmTakeAwayItem> {
                    override fun onNoNetwork() {}

                    override fun onRequestSuccess(item: RealmTakeAwayItem?) {
                        if (isViewAttached && item != null) {
                            // The found category is descended until a product is reached.
                            openNeighborCategoryFirstItem(isNext, item)
                        }
                    }

                    override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                        if (isViewAttached && statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            openNeighborCategory(isNext, category.rootItem)
                        }
                    }
                })
    }

    override fun onSwipeNext(isNext: Boolean) {
        openNeighbor(isNext)
    }

    /**
     * A cached neighbour is shown without any request. Only when the link is empty is it fetched
     * and shown.
     */
    private fun openNeighbor(isNext: Boolean) {
        mTakeAwayItem?.let { item ->
            getCachedItem(isNext)?.let {
                it.rootItem = item.rootItem
                updateCurrentItem(it)
            } ?: fetchNeighborItem(item, isNext, true)
        }
    }

    /**
     * Descends into a category. If it has products, the first one (forward) or the one at page
     * productsCount (backward, e.g. page 12 for 12 products) is shown. If it has only
     * subcategories, the first or last one is fetched and this method recurses on it. With both
     * counts at 0, nothing happens.
     */
    private fun openNeighborCategoryFirstItem(isNext: Boolean, categoryItem: RealmTakeAwayItem) {
        if (categoryItem.productsCount > 0) {
            val page = if (isNext) EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX else categoryItem.productsCount
            view?.startProgress()
            view?.spiceManager?.execute(TakeAwayGadgetItemsRequest(gadgetId, categoryItem.id, 1, page,
                    "items"), object : RequestListener<TakeAwayGadgetItemWrapper> {
                override fun onRequestSuccess(itemWrapper: TakeAwayGadgetItemWrapper?) {
                    view?.stopProgress(false)
                    if (isViewAttached && itemWrapper != null && !ListUtils.isEmpty(itemWrapper.items)) {
                        val item = itemWrapper.items!![0]
                        // The category becomes rootItem so that a later 404 from this product
                        // climbs from here.
                        item.rootItem = categoryItem
                        updateCurrentItem(item)
                    }
                }

                override fun onRequestFailure(throwable: Throwable) {
                    view?.stopProgress(false)
                }
            })
        } else if (categoryItem.itemsCount > 0) {
            val page = if (isNext) EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX else categoryItem.itemsCount
            view?.startProgress()
            view?.spiceManager?.execute(TakeAwayGadgetItemsRequest(gadgetId, categoryItem.id, 1, page,
                    "categories"), object : RequestListener<TakeAwayGadgetItemWrapper> {
                override fun onRequestSuccess(itemWrapper: TakeAwayGadgetItemWrapper?) {
                    view?.stopProgress(false)
                    if (isViewAttached && itemWrapper != null && !ListUtils.isEmpty(itemWrapper.items)) {
                        val item = itemWrapper.items!![0]
                        item.rootItem = categoryItem
                        // Recursion continues until a level with productsCount > 0 is found or a
                        // request fails.
                        openNeighborCategoryFirstItem(isNext, item)
                    }
                }

                override fun onRequestFailure(throwable: Throwable) {
                    view?.stopProgress(false)
                }
            })
        }
    }

    /**
     * Links both items in both directions. After swiping from A to B, B.prevItem is A, so swiping
     * back needs no request.
     */
    private fun setCachedItem(item: RealmTakeAwayItem, neighborItem: RealmTakeAwayItem, isNext: Boolean) {
        if (isNext) {
            neighborItem.prevItem = item
            item.nextItem = neighborItem
        } else {
            neighborItem.nextItem = item
            item.prevItem = neighborItem
        }
    }

    private fun getCachedItem(isNext: Boolean): RealmTakeAwayItem? {
        return if (isNext) mTakeAwayItem?.nextItem else mTakeAwayItem?.prevItem
    }

    /**
     * Only missing links are fetched, so an item reached through the cache triggers no prefetch in
     * that direction.
     */
    private fun startCaching() {
        mTakeAwayItem?.let { item ->
            if (item.prevItem == null) {
                fetchNeighborItem(item, false, false)
            }

            if (item.nextItem == null) {
                fetchNeighborItem(item, true, false)
            }
        }
    }

    /**
     * A successful response with a null item still calls onCurrentItemReady, which then does
     * nothing. Server errors are shown only when they carry a message.
     */
    private fun fetchCurrentItem(itemId: Long) {
        view?.startProgress()
        val request = TakeAwayItemRequest(gadgetId, itemId)

        view?.spiceManager?.execute(request, object : ErrorRequestListener<RealmTakeAwayItem> {
            override fun onRequestSuccess(takeAwayGadgetItem: RealmTakeAwayItem?) {
                view?.stopProgress(false)

                mTakeAwayItem = takeAwayGadgetItem
                onCurrentItemReady()
            }

            override fun onNoNetwork() {
                view?.stopProgress(false)
                view?.showError(R.string.error_no_connection)
            }

            override fun onRequestFailure(statusCode: Int, errorResponse: ErrorResponse) {
                view?.stopProgress(false)
                errorResponse.error?.message?.let {
                    view?.showError(it)
                }
            }
        })
    }

    override fun onSharePressed() {
        // Nothing is shared until an item is loaded; the link embeds gadgetId and the item id.
        mTakeAwayItem?.id?.let {
            val url = "http://share.example/appm/YOUR_APP_ID/#!/take_away/$gadgetId/item/$it"
            view?.shareUrl(url)
        }
    }

    override fun onRemoveButtonPressed() {
        if (removeOrAddAvailable()) {
            checkBaseQtyAndRemove()
        }
    }

    /**
     * When the cart holds exactly baseQty, the alert asks first and calls removeItemFromCart
     * itself on confirmation. With baseQty 3, holding 3 shows the alert and holding 4 removes at
     * once. With 0 in the cart, nothing happens.
     */
    private fun checkBaseQtyAndRemove() {
        val product = mTakeAwayItem
        val addedQuantity = addedQuantity

        if (addedQuantity > 0 && product != null) {
            if (product.baseQty != null) {
                product.baseQty?.let { baseQty ->
                    if (addedQuantity == baseQty) {
                        view?.showBaseQtyMinAmountAlert(product.baseQty, ::removeItemFromCart)
                        return
                    }
                }
            }
            removeItemFromCart()
        }
    }

    /**
     * The main button adds the first unit; once the product is in the cart, it opens the cart
     * instead.
     */
    override fun onButtonAddToCartMainPressed() {
        if (addedQuantity == 0) {
            addItemToCart()
        } else {
            view?.openCart()
        }
    }

    override fun onButtonAddToCartPressed() {
        addItemToCart()
    }

    /**
     * Checks run in order: remaining stock, zero price, per-order maximum, missing custom price.
     * Only then is the item added locally and sent. For example, remaining quantity 5 with 5 added
     * shows the not-available error.
     */
    private fun addItemToCart() {
        val product = mTakeAwayItem
        product?.let {
            val addedQuantity = addedQuantity

            if (!it.isRemainingQuantityNotLimited && addedQuantity >= it.getRemainingQuantityForCalculations()) {
                view?.showError(R.string.take_away_such_quantity_is_not_available)
                return
            }

            val selectedPricedSize = view?.getSelectedPricedSize()

            if (!isAllowPurchaseWithZeroPrice && selectedPricedSize != null && selectedPricedSize.price == 0f) {
                view?.showError(R.string.take_away_product_not_available_msg)
                return
            }

            val maxQuantityPerOrderForCalc = it.getMaxQuantityPerOrderForCalc()

            // The limit applies only when maxQuantityPerOrder is set, while the comparison uses
            // the calculated value; the error text depends on applyFFG.
            if (it.maxQuantityPerOrder != null && addedQuantity >= maxQuantityPerOrderForCalc) {
                view?.showError(if (applyFFG) R.string.error_reached_max_quantity_per_order_ffg else R.string.error_reached_max_quantity_per_order)
                return
            }

            // On the first add without a custom price, only the dialog opens. onCustomPriceSet
            // just stores the price, so adding takes another press.
            if (addedQuantity == 0 && customPriceCanBeSet(it) && it.getCustomPrice() == null) {
                view?.showCustomPriceDialog(it)
                return
            }

            // The cart is updated locally before the request, so the cart listener refreshes the
            // badge without waiting for the server.
            addProductToCartController(it, true)

            val request = TakeAwayAddToCartRequest(gadgetId, generateRequestEntity())
            view?.singleThreadSpiceManager?.execute(request, object : RequestListener<TakeAwayAddToCartResponse?> {
                override fun onRequestSuccess(response: TakeAwayAddToCartResponse?) {
                    processTakeAwayCartResponse(it, response)
                }

                override fun onRequestFailure(throwable: Throwable) {
                    if (isViewAttached) {
                        // Rolls back the optimistic add when the request fails.
                        addProductToCartController(it, false)
                    }
                }
            })
        }
    }

    /**
     * A null response keeps the local add. Only an explicit itemsAdded below 1 rolls it back and
     * shows the error.
     */
    private fun processTakeAwayCartResponse(product: RealmTakeAwayItem, response: TakeAwayAddToCartResponse?) {
        if (isViewAttached && response != null && response.itemsAdded < 1) {
            addProductToCartController(product, false)
            view?.showError(R.string.take_away_product_not_available_msg)
        }
    }

    /**
     * Each request carries one unit. Subproducts and priced size are read from the view at send
     * time, and the custom price is sent only when the settings allow it.
     */
    private fun generateRequestEntity(): TakeAwayAddToCartEntity {
        val entity = TakeAwayAddToCartEntity()
        entity.item.subProductIds = view?.getSubproductsIds()
        entity.item.pricedSizeId = view?.getSelectedPricedSize()?.id
        mTakeAwayItem?.let {
            entity.item.productId = it.id

            if (allowCustomPrices) {
                entity.item.customPrice = it.getCustomPrice()
            }
        }
        entity.item.quantity = 1

        return entity
    }

    /**
     * Removes locally first, then restores the unit if the request fails or the server reports
     * itemsRemoved == 0.
     */
    private fun removeItemFromCart() {
        mTakeAwayItem?.let { product ->
            addProductToCartController(product, false)
            view?.singleThreadSpiceManager?.execute(TakeAwayAddRemoveCartFastRequest(gadgetId, product.id, false),
                    object : RequestListener<TakeAwayAddToCartResponse?> {
                        override fun onRequestSuccess(response: TakeAwayAddToCartResponse?) {
                            if (isViewAttached && response != null && response.itemsRemoved == 0) {
                                addProductToCartController(product, true)
                            }
                        }

                        override fun onRequestFailure(throwable: Throwable) {
                            addProductToCartController(product, true)
                        }
                    })
        }
    }

    /**
     * Single entry point for local cart changes; add false takes the product out and true puts it
     * back.
     */
    private fun addProductToCartController(product: RealmTakeAwayItem, add: Boolean) {
        CartController.addProduct(view?.realmInstance, gadgetId, product, add)
    }

    // Ignores add/remove presses that come faster than SEND_RESPONSE_THRESHOLD ms apart
    private fun removeOrAddAvailable(): Boolean {
        val timeMillis = System.currentTimeMillis()

        // abs also rejects a timestamp earlier than the last one. Presses at 1000 and 1300 ms
        // accept only the first; one at 1600 is accepted, measured from 1000.
        if (mTakeAwayItem == null || abs(mLastRequestTime - timeMillis) < SEND_RESPONSE_THRESHOLD) {
            return false
        }

        mLastRequestTime = timeMillis
        return true
    }

    /**
     * Recomputed from Realm on every read; it falls back to parentId while no item is loaded.
     */
    private val addedQuantity: Int
        get() {
            val id = mTakeAwayItem?.id ?: parentId
            return CartController.getTotalProductCount(view?.realmInstance, gadgetId, id)
        }

    override fun onButtonEditPricePressed() {
        mTakeAwayItem?.let {
            view?.showCustomPriceDialog(it)
        }
    }

    override fun onCustomPriceSet(price: Float) {
        mTakeAwayItem?.let {
            it.setCustomPrice(price)
        }
    }

    /**
     * A custom price applies only to plain products, those with no subproducts and no priced
     * sizes.
     */
    private fun customPriceCanBeSet(item: RealmTakeAwayItem?): Boolean {
        return allowCustomPrices &&
                ListUtils.isEmpty(item?.subproducts) &&
                ListUtils.isEmpty(item?.pricedSizes)
    }

    private fun initCustomPriceViews() {
        if (customPriceCanBeSet(mTakeAwayItem)) {
            view?.initCustomPriceViews(true)
            checkCustomPriceBtnState()
        } else {
            view?.initCustomPriceViews(false)
        }
    }

    /**
     * Packs are shown only when quantityInPack > 1. With 6 per pack and 2 added, the badge gets 2
     * and 12; otherwise packsCount is null.
     */
    private fun updateBadge() {
        mTakeAwayItem?.let {
            val productsCount = addedQuantity
            val packsCount = if (it.quantityInPack > 1) it.quantityInPack * productsCount else null

            view?.updateBadge(productsCount, packsCount)
        }
    }

    override fun getCurrentItem(): RealmTakeAwayItem? {
        return mTakeAwayItem
    }

    /**
     * The listeners are removed before super.detachView so that later cart changes no longer reach
     * this presenter.
     */
    override fun detachView() {
        mCartResults?.removeAllChangeListeners()

        super.detachView()
    }
}

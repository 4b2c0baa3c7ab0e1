/*
 * Shows one take-away product's detail screen as the passive view of a presenter. In onCreate the
 * fragment hands the presenter an item and a flag, read from saved state or arguments.
 * onViewCreated attaches the view, onActivityCreated signals readiness, and onDestroyView detaches
 * it. The overridden view callbacks redraw the screen, with onCurrentItemReady rebuilding nearly
 * all of it. Button taps, share, the category picker, image taps and over-scroll swipes are
 * forwarded to the presenter. The presenter can read the user's choices back through
 * getSelectedPricedSize and getSubproductsIds. Those rely on mPriceSpinnerAdapter and
 * mSubProductsViewsArrayList, which are reset each time an item is bound.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.andexert.expandablelayout.library.ExpandableLayout
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.TakeAwayPrice
import com.lannoren.appmakerstorenative.data.realm.TakeAwayStatus
import com.lannoren.appmakerstorenative.fragments.ZoomImageViewerFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.chooser.ChooseCategoryActivity
import com.lannoren.appmakerstorenative.gadgets.take_away.main.ActionBarController
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.PricesSpinnerAdapter
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.ShareUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.lannoren.appmakerstorenative.view.ThemedCheckBox
import com.lannoren.appmakerstorenative.view.ThemedImageButton
import com.lannoren.appmakerstorenative.view.ThemedRadioButton
import com.bumptech.glide.Glide

import java.util.Locale

import me.everything.android.ui.overscroll.IOverScrollState
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter

class TakeAwayDetailsFragment : TakeAwayBaseFragment(), OnPriceReadyCallback, TakeAwayDetailsView {

	/**
	 * Created once per fragment instance, so it outlives view recreation. It is attached in
	 * onViewCreated and detached in onDestroyView.
	 */
	private val mPresenter: TakeAwayDetailsMvpPresenter = TakeAwayDetailsPresenter()

	/**
	 * Only created when jumpToNextItemWhileScrolling is set; otherwise it stays null. The image
	 * touch listener also forwards its events here.
	 */
	private var mScrollDecor: VerticalOverScrollBounceEffectDecorator? = null
	/**
	 * Non-null only while the bound item has priced sizes. While it is null, getSelectedPricedSize
	 * returns null.
	 */
	private var mPriceSpinnerAdapter: PricesSpinnerAdapter? = null

	/**
	 * Becomes true once a drag goes more than 50 px past either end of the scroll view. It is
	 * consumed on the following bounce-back, so one pull triggers at most one swipe.
	 */
	private var mActivateSwipe = false
	/**
	 * Stays null until adjustCategoryPicker runs; until then setActionBarTitle does nothing.
	 */
	private var mActionBarController: ActionBarController? = null

	// list for subproducts
	private var mSubProductsViewsArrayList: ArrayList<SubProductsViews>? = null
	/**
	 * One listener is shared by the three cart buttons and dispatches on view id. Clicks from any
	 * other view fall through and are ignored.
	 */
	private val mAddRemoveClickListener: View.OnClickListener = View.OnClickListener { v ->
		when (v.id) {
			R.id.btnAddToCartMain -> mPresenter.onButtonAddToCartMainPressed()
			R.id.btnAddToCart -> mPresenter.onButtonAddToCartPressed()
			R.id.btnRemoveFromCart -> mPresenter.onRemoveButtonPressed()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Runs before any view exists, so the presenter already holds the item when viewIsReady is
		// called later.
		restoreState(savedInstanceState)
	}

	/**
	 * Saved state wins over arguments, so an item reached by swiping or through the category
	 * chooser survives recreation (onSaveInstanceState writes the presenter's current item under
	 * the same key). The return-to-root flag always comes from arguments and is false when there
	 * are none. The item passed on may be null.
	 */
	private fun restoreState(savedInstanceState: Bundle?) {
		val item: RealmTakeAwayItem? = if (savedInstanceState == null) {
			arguments?.getParcelable(TakeAwayMainFragment.ARG_PRODUCT)
		} else {
			savedInstanceState.getParcelable(TakeAwayMainFragment.ARG_PRODUCT)
		}
		val returnToRootAfterUpd = arguments?.getBoolean(TakeAwayMainFragment.ARG_RETURN_TO_ROOT, false) ?: false

		mPresenter.restoreState(item, returnToRootAfterUpd)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Returning null while popping the back stack means no view is created, so onViewCreated
		// and attachView are skipped; onActivityCreated likewise skips viewIsReady.
		if (isPoppingBackStack) {
			return null
		}
		return inflater.inflate(R.layout.fragment_gadget_take_away_detail, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// buttons click listening
		requireView().findViewById<ThemedButton>(R.id.btnAddToCartMain).setOnClickListener(mAddRemoveClickListener)
		requireView().findViewById<ThemedImageButton>(R.id.btnRemoveFromCart).setOnClickListener(mAddRemoveClickListener)
		requireView().findViewById<ThemedImageButton>(R.id.btnAddToCart).setOnClickListener(mAddRemoveClickListener)

		// Must follow inflation because it wraps the inflated scroll view. attachView comes last,
		// so the presenter only sees a fully wired view.
		adjustSwipeRefreshLayout()

		mPresenter.attachView(this)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		if (!isPoppingBackStack) {
			mPresenter.viewIsReady()
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		// Stores whichever item the presenter currently shows, which may differ from the one in
		// the arguments.
		outState.putParcelable(TakeAwayMainFragment.ARG_PRODUCT, mPresenter.getCurrentItem())
	}

	/**
	 * Every block sets visibility in both directions because the same views are reused when the
	 * presenter swaps items, so nothing from a previous product stays on screen.
	 */
	override fun onCurrentItemReady(item: RealmTakeAwayItem) {
		adjustSubgadgetsPanel(item)

		// clearAnyThing
		mSubProductsViewsArrayList = null
		mPriceSpinnerAdapter = null

		val remainingQuantity = item.remainingQuantity
		val packInStock = item.quantityInPack
		val quantityAlert = item.remainingQuantityAlert
		val remainingQuantityNotLimited =
				item.isRemainingQuantityNotLimited

		// The low-stock alert appears only for limited stock strictly between zero and the alert
		// threshold. For example, remaining 3 with alert 5 shows the text with 3; remaining 0
		// hides it, and the not-available label takes over instead.
		if (!remainingQuantityNotLimited && remainingQuantity < quantityAlert && remainingQuantity > 0) {
			requireView().findViewById<TextView>(R.id.tvRemainItemsAlert).text = String.format(getString(R.string.take_away_remain_items_alert), remainingQuantity)
			requireView().findViewById<TextView>(R.id.tvRemainItemsAlert).visibility = View.VISIBLE
		} else {
			requireView().findViewById<TextView>(R.id.tvRemainItemsAlert).visibility = View.GONE
		}

		if (remainingQuantityNotLimited) {
			requireView().findViewById<TextView>(R.id.tvRemainQuantityLabel).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvRemainQuantity).visibility = View.GONE
		} else {
			requireView().findViewById<TextView>(R.id.tvRemainQuantityLabel).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.tvRemainQuantity).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.tvRemainQuantity).text = remainingQuantity.toString()
		}

		// A pack size of 1 is hidden unless the item forces it with isShowPacksForOne.
		if (packInStock > 1 || item.isShowPacksForOne) {
			requireView().findViewById<TextView>(R.id.tvPiecesInPack).text = String.format(getString(R.string.take_away_pieces_in_pack), packInStock)
			requireView().findViewById<TextView>(R.id.tvPiecesInPack).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.tvPiecesInPackLabel).visibility = View.VISIBLE
		} else {
			requireView().findViewById<TextView>(R.id.tvPiecesInPack).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvPiecesInPackLabel).visibility = View.GONE
		}

		// detect alert message
		val purchaseAllowed: Boolean = remainingQuantityNotLimited || remainingQuantity > 0
		// Unlimited items are always purchasable. A limited item with no stock gets the label plus
		// a toast every time it is bound.
		if (!purchaseAllowed) {
			requireView().findViewById<TextView>(R.id.tvNotAvailableForOrder).visibility = View.VISIBLE
			Toaster.showShort(activity, R.string.take_away_product_not_available_msg)
		} else {
			requireView().findViewById<TextView>(R.id.tvNotAvailableForOrder).visibility = View.GONE
		}

		val nameText = item.name
		val subtitle: CharSequence? = item.getSubtitle()
		if (!TextUtils.isEmpty(subtitle)) {
			requireView().findViewById<TextView>(R.id.tvSubtitle).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.tvSubtitle).text = subtitle
		} else {
			requireView().findViewById<TextView>(R.id.tvSubtitle).visibility = View.GONE
		}

		val barcode1: String? = item.getBarcode1()
		val barcode2: String? = item.getBarcode2()
		val barcode1NotEmpty: Boolean = !barcode1.isNullOrBlank()
		val barcode2NotEmpty: Boolean = !barcode2.isNullOrBlank()

		// Blank barcodes count as missing. With both present the text is "A (B)"; with one, just
		// that one; with none, the view is hidden.
		if (!barcode1NotEmpty && !barcode2NotEmpty) {
			requireView().findViewById<TextView>(R.id.tvBarcode).visibility = View.GONE
		} else {
			requireView().findViewById<TextView>(R.id.tvBarcode).visibility = View.VISIBLE
			var barcodesText: String? = ""
			if (barcode1NotEmpty && barcode2NotEmpty) {
				barcodesText = "$barcode1 ($barcode2)"
			} else if (barcode1NotEmpty) {
				barcodesText = barcode1
			} else {
				barcodesText = barcode2
			}
			requireView().findViewById<TextView>(R.id.tvBarcode).text = barcodesText
		}

		val status: TakeAwayStatus? = item.status
		// The status row is shown only when a status exists and its name is non-empty.
		if (status != null && !TextUtils.isEmpty(status.name)) {
			requireView().findViewById<LinearLayout>(R.id.llStatus).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.tvStatus).text = status.name
		} else {
			requireView().findViewById<LinearLayout>(R.id.llStatus).visibility = View.GONE
		}

		val categoryName: CharSequence? = item.categoryName
		if (TextUtils.isEmpty(categoryName)) {
			requireView().findViewById<LinearLayout>(R.id.llCategory).visibility = View.GONE
		} else {
			requireView().findViewById<LinearLayout>(R.id.llCategory).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.tvCategory).text = categoryName
		}

		val vendor: CharSequence? = item.vendor
		if (!TextUtils.isEmpty(vendor)) {
			requireView().findViewById<LinearLayout>(R.id.llVendor).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.tvVendor).text = vendor
		} else {
			requireView().findViewById<LinearLayout>(R.id.llVendor).visibility = View.GONE
		}

		val description: String? = item.description
		requireView().findViewById<TextView>(R.id.tvTitle).text = nameText
		// A null or blank description hides the web view rather than loading empty content.
		if (!description.isNullOrBlank()) {
			requireView().findViewById<CustomWebView>(R.id.webViewDescription).visibility = View.VISIBLE
			requireView().findViewById<CustomWebView>(R.id.webViewDescription).loadData(description)
		} else {
			requireView().findViewById<CustomWebView>(R.id.webViewDescription).visibility = View.GONE
		}

		loadImage(item)

		val price = item.price
		// Any priced sizes switch the screen to a spinner, backed by a fresh adapter for this
		// item, instead of a single price.
		val hasPrices = !ListUtils.isEmpty(item.getPricedSizes())

		if (hasPrices) {
			requireView().findViewById<Spinner>(R.id.spinnerPrice).visibility = View.VISIBLE

			mPriceSpinnerAdapter = PricesSpinnerAdapter(resources, item, currency)
			requireView().findViewById<Spinner>(R.id.spinnerPrice).adapter = mPriceSpinnerAdapter
		} else {
			requireView().findViewById<Spinner>(R.id.spinnerPrice).visibility = View.GONE
		}

		// A single price is shown only without sizes, and only when it is positive or the item
		// asks to show zero.
		if (!hasPrices && (price > 0 || item.isShowPriceIfZero)) {
			requireView().findViewById<TextView>(R.id.tvPrice).text = item.getFormattedPrice()
			requireView().findViewById<TextView>(R.id.tvCurrency).text = currency
			requireView().findViewById<TextView>(R.id.tvPrice).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.tvPriceLabel).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.tvInitialPrice).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.tvCurrency).visibility = View.VISIBLE


			// With a discount, the initial price is struck through and the current price turns
			// red. Without one, the initial-price text is cleared and the normal colour is
			// restored.
			if (item.getDiscount() > 0) {
				val discount = item.getFormattedDiscount() + "%"
				requireView().findViewById<LinearLayout>(R.id.llSaleBadge).visibility = View.VISIBLE
				requireView().findViewById<TextView>(R.id.tvSale).text = discount
				requireView().findViewById<TextView>(R.id.tvInitialPrice).text = item.getFormattedInitialPrice()
				requireView().findViewById<TextView>(R.id.tvInitialPrice).paintFlags = requireView().findViewById<TextView>(R.id.tvInitialPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
				requireView().findViewById<TextView>(R.id.tvPrice).setTextColor(Color.RED)
			} else { // no discount
				requireView().findViewById<LinearLayout>(R.id.llSaleBadge).visibility = View.GONE
				// activity!! throws if this is reached while the fragment is detached.
				requireView().findViewById<TextView>(R.id.tvPrice).setTextColor(ContextCompat.getColor(activity!!, R.color.ams_main_text_color))
				requireView().findViewById<TextView>(R.id.tvInitialPrice).text = null
			}
		} else {
			requireView().findViewById<LinearLayout>(R.id.llSaleBadge).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvPrice).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvPriceLabel).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvInitialPrice).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvCurrency).visibility = View.GONE
		}

		// button Add To Cart
		if (purchaseAllowed && (price > 0 || allowPurchaseWithZeroPrice || hasPrices)
		) {
			// Cart buttons need stock plus some price source: a positive price, a gadget that
			// allows zero-price purchases, or priced sizes. For example, price 0 with no sizes and
			// zero purchases disallowed hides all three buttons.
			requireView().findViewById<ThemedButton>(R.id.btnAddToCartMain).visibility = View.VISIBLE
			requireView().findViewById<ThemedImageButton>(R.id.btnAddToCart).visibility = View.VISIBLE
			requireView().findViewById<ThemedImageButton>(R.id.btnRemoveFromCart).visibility = View.VISIBLE

			// A minimum-order hint appears only when baseQty is above 1.
			if (item.baseQty != null && item.baseQty!! > 1) {
				requireView().findViewById<TextView>(R.id.tvBaseQty).text = getString(R.string.minimum_amount_to_order_is_d, item.baseQty)
				requireView().findViewById<TextView>(R.id.tvBaseQty).visibility = View.VISIBLE
			} else {
				requireView().findViewById<TextView>(R.id.tvBaseQty).visibility = View.GONE
			}
		} else {
			requireView().findViewById<TextView>(R.id.tvBaseQty).visibility = View.GONE
			requireView().findViewById<ThemedImageButton>(R.id.btnAddToCart).visibility = View.GONE
			requireView().findViewById<ThemedButton>(R.id.btnAddToCartMain).visibility = View.GONE
			requireView().findViewById<ThemedImageButton>(R.id.btnRemoveFromCart).visibility = View.GONE
		}

		// check need to add those subproducts or not
		if (item.getSubproducts() != null) {
			// This rebuilds the subproduct sections and repopulates mSubProductsViewsArrayList.
			initSubProductsView(item)
		} else {
			// The list was already nulled above, so when there are no subproducts
			// getSubproductsIds returns an empty list.
			requireView().findViewById<LinearLayout>(R.id.llSubproducts).removeAllViews()
		}
	}

	override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
		super.onCreateOptionsMenu(menu, inflater)

		// Adds the share action; selecting it is handled in onOptionsItemSelected.
		inflater?.inflate(R.menu.share_action, menu)
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		if (item?.itemId == R.id.menu_item_share) {
			// The presenter builds the link to share and returns it through shareUrl.
			mPresenter.onSharePressed()
			return true
		}

		return super.onOptionsItemSelected(item)
	}

	override fun shareUrl(url: String) {
		ShareUtils.shareText(activity, url)
	}

	override fun enableEditCustomPriceButton(enable: Boolean) {
		requireView().findViewById<TextView>(R.id.btnEditPrice).isEnabled = enable
	}

	/**
	 * In swipe mode, a pull past the top or bottom arms mActivateSwipe and the release fires a
	 * swipe. The offset sign picks the direction: negative (pulled past the end) means next. For
	 * example, pulling 80 px past the bottom gives an offset of -80, which arms it; the
	 * bounce-back then calls onSwipeNext(true).
	 */
	private fun adjustSwipeRefreshLayout() {
		if (jumpToNextItemWhileScrolling) {
			mScrollDecor = VerticalOverScrollBounceEffectDecorator(ScrollViewOverScrollDecorAdapter(requireView().findViewById<ScrollView>(R.id.scrollView)))

			// states: 1, 2 - dragging from the start / end side, 3 - bouncing back
			mScrollDecor!!.setOverScrollUpdateListener { _, state, offset ->
				if (Math.abs(offset) > 50 && (state == IOverScrollState.STATE_DRAG_START_SIDE || state == IOverScrollState.STATE_DRAG_END_SIDE)) {
					mActivateSwipe = true
				} else if (state == IOverScrollState.STATE_BOUNCE_BACK && mActivateSwipe) {
					mActivateSwipe = false
					// The offset checked here is the one reported with the bounce-back update,
					// which keeps the sign of the preceding drag.
					val isNext = offset < 0
					mPresenter.onSwipeNext(isNext)
				}
			}
		}
	}

	override fun adjustCategoryPicker() {
		// The action bar is titled with the gadget title, and tapping the picker is routed to the
		// presenter.
		mActionBarController = ActionBarController(supportActivity, realmGadget?.title, View.OnClickListener { mPresenter.onCategoryPickerPressed() })
	}

	override fun setActionBarTitle(item: RealmTakeAwayItem?) {
		if (!isAdded || mActionBarController == null) {
			return
		}

		// Shows the root item's name and the item's own name; both are null when no item is given.
		mActionBarController?.setActionBarTitle(
				if (item != null) item.rootItem?.name else null,
				if (item != null) item.name else null)
	}

	override fun showCategoryChooser(item: RealmTakeAwayItem?) {
		// The result comes back through onActivityResult under
		// ChooseCategoryActivity.REQUEST_CODE.
		ChooseCategoryActivity.start(this, item, gadgetId)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Only an OK result carrying data reaches the presenter; cancelling the chooser changes
		// nothing.
		if (requestCode == ChooseCategoryActivity.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					mPresenter.onCategoryChooserPicked(data.getParcelableExtra<RealmTakeAwayItem>(ChooseCategoryActivity.CATEGORY_ARG))
				}
			}
		}
	}

	override fun showBaseQtyMinAmountAlert(qty: Int, okUnit: () -> Unit) {
		// OK runs the supplied action; Cancel only dismisses the dialog.
		AlertDialog.Builder(activity!!)
				.setMessage(context!!.getString(R.string.warning_cart_minimum_amount_of_product, qty))
				.setPositiveButton(android.R.string.ok) { _, _ -> okUnit() }
				.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
				.show()
	}

	override fun updateBadge(qty: Int, qtyInPack: Int?) {
		// Once the item is in the cart, the main button reads "continue" and the count is shown.
		// The pack total appears only when qtyInPack is provided.
		if (qty > 0) {
			requireView().findViewById<ThemedButton>(R.id.btnAddToCartMain).setText(R.string.button_continue)
			requireView().findViewById<TextView>(R.id.tvCountInCart).text = qty.toString()
			requireView().findViewById<TextView>(R.id.tvCountInCart).visibility = View.VISIBLE

			if (qtyInPack != null) {
				requireView().findViewById<TextView>(R.id.tvTotalCountInCart).text = qtyInPack.toString()
				requireView().findViewById<TextView>(R.id.tvTotalCountInCart).visibility = View.VISIBLE
			} else {
				requireView().findViewById<TextView>(R.id.tvTotalCountInCart).visibility = View.GONE
			}
		} else {
			// With an empty cart, the button label depends on applyFFG and both counters are
			// hidden.
			val id = if (applyFFG) R.string.take_away_add_to_cart_ffg else R.string.take_away_add_to_cart
			requireView().findViewById<ThemedButton>(R.id.btnAddToCartMain).setText(id)
			requireView().findViewById<TextView>(R.id.tvCountInCart).visibility = View.GONE
			requireView().findViewById<TextView>(R.id.tvTotalCountInCart).visibility = View.GONE
		}
	}

	private fun adjustSubgadgetsPanel(item: RealmTakeAwayItem?) {
		// Sub-gadgets are set up only while the fragment is added and an item is present.
		if (isAdded && item != null) {
			initSubgadgets(item.subGadgetIds)
		}
	}

	override fun initCustomPriceViews(enable: Boolean) {
		if (enable) {
			val content = SpannableString(getString(R.string.edit_price))
			// The underline span covers the whole label, from 0 to its length, so the text reads
			// as a link.
			content.setSpan(UnderlineSpan(), 0, content.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
			requireView().findViewById<TextView>(R.id.btnEditPrice).text = content
			requireView().findViewById<TextView>(R.id.btnEditPrice).visibility = View.VISIBLE
			requireView().findViewById<TextView>(R.id.btnEditPrice).setOnClickListener({ mPresenter.onButtonEditPricePressed() })
		} else {
			requireView().findViewById<TextView>(R.id.btnEditPrice).visibility = View.GONE
		}
	}

	override fun showCustomPriceDialog(item: RealmTakeAwayItem) {
		// Gets the item's current price, the currency and the zero-price rule, with this fragment
		// set as its target.
		val dialog = EditCustomPriceDialog.newInstance(item.price, currency, allowPurchaseWithZeroPrice)
		dialog.setTargetFragment(this, EditCustomPriceDialog.REQUEST_CODE)
		dialog.show(fragmentManager, EditCustomPriceDialog.TAG)
	}

	private fun loadImage(item: RealmTakeAwayItem) {
		val photo = item.photo

		// Without an original image URL the picture is hidden and no click handling is installed.
		if (photo == null || TextUtils.isEmpty(photo.getOriginal())) {
			requireView().findViewById<ImageView>(R.id.ivPicture).visibility = View.GONE
			return
		}
		requireView().findViewById<ImageView>(R.id.ivPicture).visibility = View.VISIBLE
		// Caps the picture at half the screen height.
		requireView().findViewById<ImageView>(R.id.ivPicture).maxHeight = resources.displayMetrics.heightPixels/2
		// The tablet-size image is the main load, with the large size as an animated thumbnail.
		// dontAnimate stops the main image from animating over it, and both are drawn through
		// LogoTransformation.
		Glide.with(this).load(photo.getTablet())
				.asBitmap()
				.thumbnail(Glide.with(this).load(photo.getLarge()).asBitmap().animate(R.anim.ams_image_appear))
				.dontAnimate()
				.transform(LogoTransformation(activity))
				.into(requireView().findViewById<ImageView>(R.id.ivPicture))
		// Tapping opens the zoom viewer on the original image, titled with the item name.
		initImageViewListener {
			ZoomImageViewerFragment.start(
					activity!!,
					photo.getOriginal(),
					item.name)
		}
	}

	/**
	 * In swipe mode, a plain click listener would swallow drags that start on the image. Instead,
	 * every touch is forwarded to the over-scroll decorator, and a tap is recognised only when
	 * vertical movement between down and up stays under IMAGE_CLICK_THRESHOLD dp. At density 3
	 * that is under 30 px.
	 */
	private fun initImageViewListener(listenerUnit: () -> Unit) {
		if (jumpToNextItemWhileScrolling) {
			requireView().findViewById<ImageView>(R.id.ivPicture).setOnTouchListener(object : View.OnTouchListener {

				private var firstY = -1f

				override fun onTouch(v: View, event: MotionEvent): Boolean {
					mScrollDecor?.onTouch(v, event)

					if (event.action == MotionEvent.ACTION_DOWN) {
						firstY = event.y
					} else if (event.action == MotionEvent.ACTION_UP) {
						if (Math.abs(event.y - firstY) < IMAGE_CLICK_THRESHOLD * resources.displayMetrics.density) {
							listenerUnit()
						}
					}

					// Consuming every event keeps the ACTION_UP arriving here after an
					// ACTION_DOWN.
					return true
				}
			})
		} else {
			requireView().findViewById<ImageView>(R.id.ivPicture).setOnClickListener { listenerUnit() }
		}
	}

	override fun onDestroyView() {
		// Detaches before the view is torn down, so the presenter stops using views that are going
		// away.
		mPresenter.detachView()
		super.onDestroyView()
	}

	/**
	 * Each subproduct becomes an expandable section. Its children become radio buttons (single
	 * choice) when it is limited, or check boxes otherwise. Each child's id is used as the view
	 * id, so getSubproductsIds can read the selection straight back as ids.
	 */
	private fun initSubProductsView(takeAwayItem: RealmTakeAwayItem) {
		val val20dp = resources.getDimensionPixelOffset(R.dimen.default_margin)
		val subproducts = takeAwayItem.subproducts
		// init ArrayList
		mSubProductsViewsArrayList = ArrayList<SubProductsViews>()

		requireView().findViewById<LinearLayout>(R.id.llSubproducts).removeAllViews()
		for (subproduct in subproducts) {
			val expandableLayout = View.inflate(activity, R.layout.fragment_gadget_take_away_detail_expanded_layout, null) as ExpandableLayout
			expandableLayout.setPadding(0, val20dp, 0, 0)
			val headerText = expandableLayout
					.headerLayout.findViewById<TextView>(R.id.header_text)
			headerText.text = subproduct.name

			val linearLayout = expandableLayout.contentLayout.findViewById<LinearLayout>(R.id.content_layout)
			// limited subproducts are picked with radio buttons, the rest with check boxes
			if (subproduct.isLimited) {
				val radioGroup = RadioGroup(activity)
				val subProductsChildren = subproduct.children
				for (child in subProductsChildren) {
					val radioButton = ThemedRadioButton(activity)
					var radioText = child.name
					if (child.price > 0 || takeAwayItem.isShowPriceIfZero) {
						// The price suffix uses Locale.US and two decimals, so a child "Cheese"
						// priced 1.5 with currency EUR reads "Cheese - 1.50 EUR".
						radioText += String.format(Locale.US, " - %.2f %s", child.price, currency)
					}
					radioButton.text = radioText
					radioButton.id = child.id.toInt()
					radioGroup.addView(radioButton)
				}
				linearLayout.addView(radioGroup)
				// add to list
				mSubProductsViewsArrayList?.add(SubProductsViews(true, radioGroup = radioGroup))
			} else {
				val checkBoxArrayList = ArrayList<CheckBox>()
				val subProductsChildren = subproduct.children
				for (child in subProductsChildren) {
					val checkBox = ThemedCheckBox(activity)
					var checkBoxText = child.name
					if (child.price > 0 || takeAwayItem.isShowPriceIfZero) {
						checkBoxText += String.format(Locale.US, " - %.2f %s", child.price, currency)
					}
					checkBox.text = checkBoxText
					checkBox.id = child.id.toInt()
					checkBoxArrayList.add(checkBox)
					linearLayout.addView(checkBox)
				}
				// add to list
				mSubProductsViewsArrayList?.add(SubProductsViews(false, checkBoxArrayList = checkBoxArrayList))
			}
			// check if need to be expanded
			if (showSubProducts) {
				expandableLayout.show()
			}
			requireView().findViewById<LinearLayout>(R.id.llSubproducts).addView(expandableLayout)
		}
	}

	override fun getSelectedPricedSize(): TakeAwayPrice? {
		// Maps the spinner's selected position onto the adapter's price. It returns null when the
		// item has no priced sizes.
		return mPriceSpinnerAdapter?.getItem(requireView().findViewById<Spinner>(R.id.spinnerPrice).selectedItemPosition)
	}

	/**
	 * Ids come out in section order. A radio group with nothing checked reports -1 and is skipped.
	 * For example, a radio group with id 12 checked, followed by boxes 30 and 31 with only 31
	 * checked, gives [12, 31].
	 */
	override fun getSubproductsIds(): ArrayList<Int> {
		val ids = ArrayList<Int>()

		mSubProductsViewsArrayList?.forEach { (isLimited, radioGroup, checkBoxArrayList) ->
			if (isLimited) {
				var idToAdd: Int = -1
				idToAdd = radioGroup?.checkedRadioButtonId ?: -1
				if (idToAdd != -1) {
					ids.add(idToAdd)
				}
			} else {
				checkBoxArrayList?.filter { it.isChecked }?.map { it.id }?.let { ids.addAll(it) }
			}
		}

		return ids
	}

	override fun onPriceReady(price: Float?) {
		// A null price is ignored. Otherwise the presenter is told first, then the label shows two
		// decimals (7.5 becomes "7.50") in black, and the struck initial price is hidden.
		if (price == null) return

		mPresenter.onCustomPriceSet(price)
		requireView().findViewById<TextView>(R.id.tvPrice).text = String.format(Locale.US, "%.2f", price)
		requireView().findViewById<TextView>(R.id.tvPrice).setTextColor(Color.BLACK)
		requireView().findViewById<TextView>(R.id.tvInitialPrice).visibility = View.GONE
	}

	override fun loadChildFragment(item: RealmTakeAwayItem, addToBackStack: Boolean, returnToRoot: Boolean) {
		// Navigation is delegated to TakeAwayMainFragment, with this fragment as the host.
		TakeAwayMainFragment.openChildFragment(this, item, addToBackStack, returnToRoot)
	}

	override fun openRootLevel() {
		// Does nothing if the hosting activity does not implement BottomBarInteractionListener.
		if (activity is BottomBarInteractionListener) {
			(activity as BottomBarInteractionListener).openFragmentById(R.id.btnProducts)
		}
	}

	override fun openCart() {
		// open Cart
		if (activity is BottomBarInteractionListener) {
			(activity as BottomBarInteractionListener).openFragmentById(R.id.btnCart)
		}
	}

	/**
	 * isLimited decides which field is filled: the radio group for limited sections, the check box
	 * list otherwise, with the other left null. getSubproductsIds destructures it by position, so
	 * the field order matters.
	 */
	data class SubProductsViews(var isLimited: Boolean,
	                            var radioGroup: RadioGroup? = null,
	                            var checkBoxArrayList: ArrayList<CheckBox>? = null)

	companion object {

		/**
		 * Measured in dp and converted to pixels with the display density at touch time.
		 */
		const val IMAGE_CLICK_THRESHOLD = 10

		/**
		 * Creates the fragment without arguments. Unless arguments are set before onCreate,
		 * restoreState reads a null item and a false flag.
		 */
		fun newInstance(): TakeAwayDetailsFragment {
			return TakeAwayDetailsFragment()
		}
	}
}

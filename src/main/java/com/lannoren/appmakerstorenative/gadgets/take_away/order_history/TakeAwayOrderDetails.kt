/*
 * Shows the details of one past take-away order and lets the user order the same items again.
 * onViewCreated reads the order, the gadget list and a filter id from the fragment arguments, then
 * sets up the action bar, the status badge and the floating button, and fills the container
 * llPricesContainer with rows. Each row is built by the inner ViewBuilder and appended in call
 * order: date, payment solution, delivery type, then items, options, fields, discount, tax and
 * total. addPrices also counts the items that can be reordered, and onClick reads that count to
 * choose between a reorder request and an error toast.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.order_history

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.SpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayReorderRequest
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.poi.QrcodeDialogFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.PaymentSolution
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton
import com.bumptech.glide.Glide
import com.google.api.client.util.DateTime

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TakeAwayOrderDetails : TakeAwayBaseFragment(), View.OnClickListener {

    /**
     * Set in onViewCreated. Reading actionBarTitle or calling any row builder before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mOrder: TakeAwayOrder
    private var mGadgetFilterId: Long = 0
    /**
     * Number of order items whose product's addedWidgetId matches an entry in mGadgetsList.
     * addPrices resets and recomputes it, and onClick reads it.
     */
    private var mNumberOfActualWidgets = 0
    /**
     * Comes from the arguments and may be null; in that case no product resolves to a gadget name
     * and the reorder count stays at zero.
     */
    private var mGadgetsList: List<SpinnerAdapter.SpinnerItem>? = null

    /**
     * Counts order lines, not quantities. For example, order 42 with three item lines gives "Ord
     * #42 (3)", and null items gives "(0)".
     */
    private val actionBarTitle: String
        get() {
            val productsCount = if (mOrder.items != null) mOrder.items.size else 0
            return "Ord #" + mOrder.id + " (" + productsCount + ")"
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning null skips inflation, and the framework then does not call onViewCreated, so
        // none of the setup below runs.
        if (isPoppingBackStack) {
            return null
        }

        return inflater.inflate(R.layout.fragment_gadget_take_away_order_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! makes a missing order argument crash; newInstance always stores one under
        // ORDER_ARG.
        mOrder = arguments!!.getParcelable<TakeAwayOrder>(ORDER_ARG)!!
        mGadgetsList = arguments!!.getParcelableArrayList(TakeAwayOrderHistoryFragment.GADGETS_LIST_ARG)
        mGadgetFilterId = arguments!!.getLong(TakeAwayOrderHistoryFragment.FILTER_GADGET_ARG, 0)

        // applyFFG swaps the heading text and the floating button icon for their alternative
        // versions.
        if (applyFFG) {
            requireView().findViewById<TextView>(R.id.tvOrderDetails).setText(R.string.order_details_ffg)
            requireView().findViewById<FloatingActionButton>(R.id.fab).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_price))
        }

        initActionBar()
        setViews()
    }

    private fun setViews() {
        // The label text and its background are both derived from the same status value, so they
        // always match.
        requireView().findViewById<TextView>(R.id.tvStatus).text = TakeAwayOrderHistoryFragment.getStatus(activity!!, mOrder.status)
        requireView().findViewById<TextView>(R.id.tvStatus).background = TakeAwayOrderHistoryFragment.getBackgroundForStatus(activity!!, mOrder.status)

        initFab()
        // Must run after the view exists, because every row is added to llPricesContainer inside
        // the inflated layout.
        generateViews()

        // The safe call means a null qrCodeImage hides the button, just as a blank URL does.
        if (mOrder.qrCodeImage?.original.isNullOrBlank()) {
            requireView().findViewById<ThemedButton>(R.id.btnQrCode).visibility = View.GONE
        } else {
            requireView().findViewById<ThemedButton>(R.id.btnQrCode).visibility = View.VISIBLE
            requireView().findViewById<ThemedButton>(R.id.btnQrCode).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    QrcodeDialogFragment.newInstance(mOrder.qrCodeImage?.original).show(fragmentManager, null)
                }
            })
        }
    }

    /**
     * The order of these calls fixes the row order on screen. Delivery type adds no divider after
     * itself, so the item rows follow it directly.
     */
    private fun generateViews() {
        addDate()
        addPaymentSolution()
        addDeliveryType()
        addPrices()
    }

    /**
     * Called only from addPrices, so options appear only when the order has items. One small
     * divider follows all the option rows, and none is added when the list is empty.
     */
    private fun addCustomOptions() {
        if (!ListUtils.isEmpty(mOrder.customOptions)) {
            for (customOption in mOrder.customOptions) {
                ViewBuilder()
                        .setName(customOption.optionName)
                        .setPrice(customOption.price)
                        .addToContainer()

            }
            addDividerView(false)
        }
    }

    /**
     * Joins the fields that have a non-empty value into one multi-line row with no price. For
     * example, two filled fields produce "Note: x\nFloor: 2\n". The large divider is added only
     * when at least one field had a value.
     */
    private fun addCustomFields() {
        if (!ListUtils.isEmpty(mOrder.customFields)) {
            val sb = StringBuilder()
            for (customField in mOrder.customFields) {
                if (!TextUtils.isEmpty(customField.value)) {
                    sb.append(customField.title)
                    sb.append(": ")
                    sb.append(customField.value)
                    sb.append("\n")
                }
            }

            if (sb.isNotEmpty()) {
                ViewBuilder()
                        .setName(sb.toString())
                        .addToContainer()

                addDividerView(true)
            }
        }
    }

    /**
     * A row and its divider appear only when the type maps to a name; a null name adds nothing.
     */
    private fun addPaymentSolution() {
        if (mOrder.paymentSolution != null) {
            val paymentSolutionName = PaymentSolution.getPaymentSolutionNameByType(activity!!, mOrder.paymentSolution)
            if (paymentSolutionName != null) {
                ViewBuilder()
                        .setName(R.string.take_away_payment_solution)
                        .setValue(paymentSolutionName)
                        .addToContainer()

                addDividerView(false)
            }
        }
    }

    /**
     * Only the exact strings "delivery" and "pick_up" produce a row; null or any other value adds
     * nothing.
     */
    private fun addDeliveryType() {
        if ("delivery" == mOrder.deliveryType) {
            ViewBuilder()
                    .setName(getString(R.string.take_away_delivery_type))
                    .setValue(getString(R.string.take_away_delivery_name_delivery))
                    .addToContainer()
        } else if ("pick_up" == mOrder.deliveryType) {
            ViewBuilder()
                    .setName(getString(R.string.take_away_delivery_type))
                    .setValue(getString(R.string.take_away_delivery_name_pickup))
                    .addToContainer()
        }
    }

    /**
     * Puts a right-aligned red "buy again" text as the custom action bar view, and its clicks go
     * to this fragment's onClick, the same as the floating button. Without a support action bar,
     * neither the title nor the button is set.
     */
    private fun initActionBar() {
        val actionBar = supportActivity.supportActionBar
        if (actionBar != null) {
            ActionBarUtils.setTitle(activity, actionBarTitle)
            val tv = TextView(activity)
            tv.setText(if (applyFFG) R.string.order_history_buy_again_ffg else R.string.order_history_buy_again)
            tv.isAllCaps = true

            // Resolves the theme's selectableItemBackground so the text shows press feedback. The
            // TypedArray must be recycled after reading.
            val attrs = intArrayOf(R.attr.selectableItemBackground)
            val ta = activity!!.obtainStyledAttributes(attrs)
            tv.setBackgroundResource(ta.getResourceId(0, 0))
            ta.recycle()

            val padding = resources.getDimensionPixelSize(R.dimen.default_margin_small)
            tv.setPadding(padding, padding, padding, padding)

            tv.setTextColor(Color.RED)
            tv.gravity = Gravity.RIGHT
            val params = ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT
            )

            actionBar.setCustomView(tv, params)
            actionBar.setDisplayShowCustomEnabled(true)

            tv.setOnClickListener(this)
        }
    }

    private fun initFab() {
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(this)

        val appContentSettings = AppContentSettings.getInstance()
        // State lists match the first entry that fits, so pressed uses backgroundColor. The empty
        // state set matches any state and must stay last, giving secondaryBackgroundColor
        // otherwise.
        val colorStates = arrayOf(intArrayOf(android.R.attr.state_pressed), IntArray(0))
        val stateColors = intArrayOf(appContentSettings.backgroundColor, appContentSettings.secondaryBackgroundColor)
        val colorStateList = ColorStateList(colorStates, stateColors)
        requireView().findViewById<FloatingActionButton>(R.id.fab).backgroundTintList = colorStateList
    }

    /**
     * Linear search where the first matching id wins. It returns null when the id or the list is
     * null, or when there is no match.
     */
    private fun getGadgetNameById(id: Long?): String? {
        if (id != null && mGadgetsList != null) {
            for (gadget in mGadgetsList!!) {
                if (gadget.id == id) {
                    return gadget.title
                }
            }
        }

        return null
    }

    /**
     * Parses createdAt as RFC 3339 and formats it with the default locale as day, full month name,
     * four-digit year and 24-hour time. A NumberFormatException from parsing drops both the date
     * row and its divider.
     */
    private fun addDate() {
        try {
            val time = DateTime.parseRfc3339(mOrder.createdAt)
            val date = Date(time.value)
            val locale = Locale.getDefault()
            val text = SimpleDateFormat("dd MMMM yyyy, HH:mm", locale).format(date)

            ViewBuilder()
                    .setName(R.string.date)
                    .setValue(text)
                    .addToContainer()

            addDividerView(false)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    private fun addPrices() {
        // Reset so that a repeated call does not add to an earlier count.
        mNumberOfActualWidgets = 0

        if (mOrder.items != null) {
            var itemsPrice = 0.0
            var itemsInitialPrice = 0.0
            for (orderItem in mOrder.items) {
                // Items without a product are skipped entirely: they add to no total, no reorder
                // count and no row.
                if (orderItem.product == null) {
                    continue
                }

                val product = orderItem.product
                // The totals use the quantity, priced at the current and at the initial price. For
                // example, price 8, initial price 10 and quantity 2 add 16 and 20.
                itemsPrice += orderItem.price * orderItem.getQuantity()
                itemsInitialPrice += orderItem.initialPrice * orderItem.getQuantity()
                val gadgetName = getGadgetNameById(product.addedWidgetId)
                // Only items whose product's gadget is still in the list make the order eligible
                // for reordering.
                if (gadgetName != null) mNumberOfActualWidgets++

                val title = StringBuilder()
                // With a pack size of 6 the title reads "Pizza (2x6)". With a pack size of 1 and
                // no show-packs flag it reads "Pizza (2)".
                title.append(product.name).append(" (").append(orderItem.quantity)
                // Qty in pack
                if (product.quantityInPack > 1 || product.isShowPacksForOne) {
                    title.append("x")
                    title.append(product.quantityInPack)
                }
                title.append(")")

                // Barcodes
                if (!TextUtils.isEmpty(product.barcode1)) {
                    title.append("\n").append(product.barcode1)

                    // The second barcode is shown, in brackets, only when the first barcode is
                    // present.
                    if (!TextUtils.isEmpty(product.barcode2)) {
                        title.append(" (").append(product.barcode2).append(")")
                    }
                }

                // The row shows the price before discount, because the discount gets its own row
                // below. A deleted product is struck through, and an unavailable item shows the
                // not-available label.
                ViewBuilder()
                        .setGadgetName(gadgetName)
                        .setName(title.toString())
                        .setImageUrl(product.originalPhoto)
                        .setRemoved(product.deletedAt != null)
                        .setAvailable(orderItem.available)
                        .setPrice(orderItem.initialPrice * orderItem.getQuantity())
                        .addToContainer()

                // Sub products
                if (orderItem.subProducts != null) {
                    // Each sub-product row shows its price times its quantity. These amounts are
                    // not added to itemsPrice or itemsInitialPrice.
                    for (subProduct in orderItem.subProducts) {
                        ViewBuilder()
                                .setName(subProduct.subProduct.name)
                                .setPrice(subProduct.price * subProduct.quantity)
                                .addToContainer()
                    }
                }
            }

            // Added even when every item was skipped, so a divider can appear with no item rows
            // above it.
            addDividerView(false)
            addCustomOptions()
            addCustomFields()

            // Negative when items sold below their initial price. For example, 16 − 20 gives −4,
            // shown in red. Zero or a positive difference adds no row.
            val discount = itemsPrice - itemsInitialPrice
            if (discount < 0) {
                ViewBuilder()
                        .setName(if (applyFFG) R.string.order_details_discount_ffg else R.string.order_details_discount)
                        .setPrice(discount)
                        .setTextColor(Color.RED)
                        .addToContainer()
            }

            // Extracts the tax part of a tax-inclusive total as total × (1 − 1/(1 + rate)). For
            // example, a total of 12 with a floating-point taxPercent of 20 gives 12 × (1 − 1/1.2)
            // = 2.00. Zero tax gives zero, so no row is added.
            val includingTax = mOrder.totalPrice * (1f - 1f / (mOrder.taxPercent / 100 + 1f))
            if (includingTax > 0) {
                ViewBuilder()
                        .setName(getString(R.string.take_away_including_tax_label))
                        .setPrice(includingTax)
                        .addToContainer()
            }
        }

        // Added in every case, even when items is null and no other price rows were built.
        ViewBuilder()
                .setName((if (applyFFG) getString(R.string.order_details_total_ffg) else getString(R.string.order_details_total)).toUpperCase())
                .setPrice(mOrder.totalPrice)
                .addToContainer()
    }

    /**
     * A large divider starts at the default margin, while a small one is indented by
     * order_details_left_margin. The container is passed only so the divider gets margin layout
     * params; the divider is attached explicitly afterwards.
     */
    private fun addDividerView(isLarge: Boolean) {
        val divider = LayoutInflater.from(activity).inflate(R.layout.divider_solid, requireView().findViewById<LinearLayout>(R.id.llPricesContainer), false)
        val leftMargin = resources.getDimensionPixelSize(R.dimen.order_details_left_margin)
        val defaultMargin = resources.getDimensionPixelSize(R.dimen.default_margin)
        val lp = divider.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            if (isLarge) {
                lp.setMargins(defaultMargin, defaultMargin, 0, defaultMargin)
            } else {
                lp.setMargins(leftMargin, defaultMargin, 0, defaultMargin)
            }
        }
        requireView().findViewById<LinearLayout>(R.id.llPricesContainer).addView(divider)
    }

    /**
     * Shared by the floating button and the action bar text. A reorder is sent only when at least
     * one item resolved to a gadget.
     */
    override fun onClick(v: View) {
        if (mNumberOfActualWidgets > 0) {
            reorderRequest()
        } else {
            Toaster.showError(activity, R.string.take_away_product_not_available_msg)
        }
    }

    private fun reorderRequest() {
        // Progress starts here, and both callbacks stop it.
        startProgress()

        mSingleThreadSpiceManager.execute(
                TakeAwayReorderRequest(gadgetId, mOrder.id),
                object : RequestListener<TakeAwayOrder> {
                    override fun onRequestFailure(throwable: Throwable) {
                        stopProgress(false)
                        showError(R.string.error_request_error)
                    }

                    override fun onRequestSuccess(takeAwayOrder: TakeAwayOrder?) {
                        stopProgress(false)
                        // The result can arrive after the fragment is detached, so the cart opens
                        // only while it is still added. The cart also receives the number of
                        // deleted products in the original order.
                        if (this@TakeAwayOrderDetails.isAdded) {
                            TakeAwayOrderHistoryFragment.openCart(this@TakeAwayOrderDetails, takeAwayOrder, TakeAwayOrderHistoryFragment.getDeletedProductsCount(mOrder))
                        }
                    }
                })
    }

    /**
     * Gathers the settings for one row, then addToContainer inflates and appends that row. Each
     * instance is used for a single row.
     */
    private inner class ViewBuilder {
        private var name: String? = null
        private var value: String? = null
        private var isBold: Boolean = false
        /**
         * When set, the price replaces value in the right-hand text.
         */
        private var price: Double? = null
        private var textColor = Color.BLACK
        private var isRemoved: Boolean = false
        private var imageUrl: String? = null
        private var gadgetName: String? = null
        private var isAvailable = true

        fun setAvailable(available: Boolean): ViewBuilder {
            isAvailable = available
            return this
        }

        fun setBold(isBold: Boolean): ViewBuilder {
            this.isBold = isBold
            return this
        }

        fun setName(name: String): ViewBuilder {
            this.name = name
            return this
        }

        fun setName(nameResId: Int): ViewBuilder {
            this.name = getString(nameResId)
            return this
        }

        fun setTextColor(textColor: Int): ViewBuilder {
            this.textColor = textColor
            return this
        }

        fun setImageUrl(imageUrl: String?): ViewBuilder {
            this.imageUrl = imageUrl
            return this
        }

        fun setValue(value: String): ViewBuilder {
            this.value = value
            return this
        }

        fun setGadgetName(gadgetName: String?): ViewBuilder {
            this.gadgetName = gadgetName
            return this
        }

        fun setPrice(price: Double): ViewBuilder {
            this.price = price
            return this
        }

        fun setRemoved(removed: Boolean): ViewBuilder {
            isRemoved = removed
            return this
        }

        /**
         * Returns the appended row, though the callers here ignore it. The image loads through
         * Glide bound to this fragment, and the image view is hidden when there is no URL.
         */
        fun addToContainer(): View {
            val itemView = LayoutInflater.from(activity).inflate(R.layout.fragment_gadget_take_away_order_price_item, requireView().findViewById<LinearLayout>(R.id.llPricesContainer), false)
            val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
            val tvValue = itemView.findViewById<TextView>(R.id.tvValue)
            val tvNotAvailable = itemView.findViewById<TextView>(R.id.tvNotAvailable)
            val ivPicture = itemView.findViewById<ImageView>(R.id.ivPicture)

            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(this@TakeAwayOrderDetails).load(imageUrl).into(ivPicture)
            } else {
                ivPicture.visibility = View.GONE
            }

            tvTitle.text = name
            if (price == null) {
                tvValue.text = value
            } else {
                // Always two decimals followed by the currency. For example, −4.0 with "EUR" gives
                // "-4.00 EUR"; the decimal separator follows the default locale.
                tvValue.text = String.format(Locale.getDefault(), "%.2f %s", price, currency)
            }

            requireView().findViewById<LinearLayout>(R.id.llPricesContainer)!!.addView(itemView)

            tvTitle.setTextColor(textColor)
            tvValue.setTextColor(textColor)

            if (isBold) {
                tvTitle.setTypeface(null, Typeface.BOLD)
                tvValue.setTypeface(null, Typeface.BOLD)
            }

            if (isRemoved) {
                tvTitle.paintFlags = tvTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }

            // The not-available label is shown only for items flagged unavailable; rows that never
            // call setAvailable keep it hidden.
            tvNotAvailable.visibility = if (isAvailable) View.GONE else View.VISIBLE

            return itemView
        }
    }

    companion object {
        private val ORDER_ARG = "order_arg"
        private val CURRENCY_ARG = "currency_arg"

        /**
         * Packs every value into the arguments that onViewCreated and the base class read. The
         * gadget list may be null, in which case no item can be reordered and a click shows the
         * error toast.
         */
        fun newInstance(gadgetId: Long, order: TakeAwayOrder, currency: String, gadgetFilterId: Long, gadgetsList: ArrayList<SpinnerAdapter.SpinnerItem>?): Fragment {
            val args = Bundle()
            args.putLong(BaseRealmGadgetFragment.ARG_GADGET_ID, gadgetId)
            args.putString(CURRENCY_ARG, currency)
            args.putParcelable(ORDER_ARG, order)
            args.putLong(TakeAwayOrderHistoryFragment.FILTER_GADGET_ARG, gadgetFilterId)
            args.putParcelableArrayList(TakeAwayOrderHistoryFragment.GADGETS_LIST_ARG, gadgetsList)
            val fragment = TakeAwayOrderDetails()
            fragment.arguments = args
            return fragment
        }
    }
}

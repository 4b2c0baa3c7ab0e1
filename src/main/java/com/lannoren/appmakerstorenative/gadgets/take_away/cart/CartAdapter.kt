/*
 * Adapts a list of cart rows for a RecyclerView, using four row kinds: product, sub-product, and
 * the headers for available and unavailable items. Binding a product or sub-product row looks up
 * that row's gadget in Realm once per gadget id and caches a detached copy, which supplies the
 * currency symbol and title prefix. Each bound row gets its own CartItemListener, which handles
 * the remove button and quantity picker events and passes them to the CartCallback set through
 * setCartCallback. The host replaces the list through setData or setDataAfterRemoval. Quantity
 * validation writes straight into the shared OrderItem and checks the summed quantity of all rows
 * for the same product against per-order and stock limits.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v4.util.LongSparseArray
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.OrderItem
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.view.QuantityPicker
import com.bumptech.glide.Glide

import io.realm.Realm

/**
 * The Realm passed in is queried during binding, so it must stay open while the list is shown.
 */
class CartAdapter(private val mContext: Context, private val mRealm: Realm) : RecyclerView.Adapter<CartAdapter.ViewHolder>() {

    /**
     * These codes come from CartItem.type, are returned by getItemViewType, and choose the layout
     * inflated in onCreateViewHolder.
     */
    companion object {
        const val TYPE_PRODUCT = 1
        const val TYPE_SUBPRODUCT = 2
        const val TYPE_AVAILABLE_HEADER = 3
        const val TYPE_UNAVAILABLE_HEADER = 4
    }

    /**
     * Caches gadgets by gadget id, so rows that share a gadget query Realm only once; entries are
     * never cleared when data changes.
     */
    private val mGadgetsArray: LongSparseArray<RealmGadget> = LongSparseArray(1)
    private var mCartCallback: CartCallback? = null
    private var mData: List<CartItem>? = null

    fun getData(): List<CartItem>? {
        return mData
    }

    fun setData(mData: List<CartItem>?) {
        this.mData = mData
        notifyDataSetChanged()
    }

    /**
     * Only the removed position is announced, so the new list must be the old one with exactly
     * that row taken out, and no other row is rebound.
     */
    fun setDataAfterRemoval(data: List<CartItem>, removedPosition: Int) {
        mData = data
        notifyItemRemoved(removedPosition)
    }

    override fun getItemViewType(position: Int): Int {
        // RecyclerView asks for a type only when getItemCount is above zero, and that count is
        // zero whenever mData is null.
        return mData?.get(position)?.type ?: throw NullPointerException()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartAdapter.ViewHolder {
        var itemView: View? = null

        // A type outside the four constants leaves itemView null, and the !! below then throws.
        when (viewType) {
            TYPE_PRODUCT -> {
                itemView = LayoutInflater.from(mContext)
                        .inflate(R.layout.fragment_gadget_take_away_cart_product, parent, false)
            }

            TYPE_SUBPRODUCT -> {
                itemView = LayoutInflater.from(mContext)
                        .inflate(R.layout.fragment_gadget_take_away_cart_sub_product, parent, false)
            }

            TYPE_AVAILABLE_HEADER -> {
                itemView = LayoutInflater.from(mContext)
                        .inflate(R.layout.fragment_gadget_take_away_cart_available_header, parent, false)
            }

            TYPE_UNAVAILABLE_HEADER -> {
                itemView = LayoutInflater.from(mContext)
                        .inflate(R.layout.fragment_gadget_take_away_cart_unavailable_header, parent, false)
            }
        }

        return ViewHolder(itemView!!)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_PRODUCT, TYPE_SUBPRODUCT -> {
                setProduct(holder, position)
            }

            // The available header layout has nothing to bind.
            TYPE_AVAILABLE_HEADER -> {

            }

            TYPE_UNAVAILABLE_HEADER -> {
                initUnavailableHeader(holder, position)
            }
        }
    }

    private fun initUnavailableHeader(holder: ViewHolder, position: Int) {
        // Only the unavailable header layout has this button; the row position is not used.
        holder.btnRemoveUnavailable?.setOnClickListener { mCartCallback?.onRemoveAllUnavailable() }
    }

    private fun setProduct(holder: ViewHolder, position: Int) {
        var realmGadget: RealmGadget?

        if (mData == null) {
            return
        }

        val cartItem = mData!![position] ?: return
        // Product and sub-product rows must carry an OrderItem, or this throws.
        val item = cartItem.orderItem!!
        // A row without a gadget id is looked up under key 0.
        var realmId: Long = cartItem.gadgetId ?: 0L

        realmGadget = mGadgetsArray.get(realmId)

        if (realmGadget == null) {
            realmGadget = mRealm.where(RealmGadget::class.java).equalTo("id", realmId).findFirst()
            if (realmGadget != null) {
                // copyFromRealm gives an unmanaged copy, so the cached object is read without
                // touching the live Realm record.
                realmGadget = mRealm.copyFromRealm(realmGadget)
            }
            mGadgetsArray.put(realmId, realmGadget)
        }
        val subproduct = cartItem.type == TYPE_SUBPRODUCT
        // Both pack labels are hidden first, because a recycled holder may still show them from an
        // earlier row.
        holder.tvPiecesInPack?.visibility = View.GONE
        holder.tvPiecesInPackFull?.visibility = View.GONE
        // The one-pass loop lets break skip the labels. A pack of one piece shows no label unless
        // isShowPacksForOne is set; for a pack of 6, the short label reads "x" followed by the
        // formatted pieces string.
        do {
            if (item.product != null) {
                if (item.product.quantityInPack <= 1 && !item.product.isShowPacksForOne) {
                    break
                }
                val pieces = String.format(mContext.getString(R.string.take_away_pieces_in_pack), item.product.quantityInPack)
                holder.tvPiecesInPack?.text = "x$pieces"
                holder.tvPiecesInPack?.visibility = View.VISIBLE
                holder.tvPiecesInPackFull?.text = mContext.getString(R.string.take_away_pieces_in_pack_label) + " " + pieces
                holder.tvPiecesInPackFull?.visibility = View.VISIBLE
            }
        } while (false)
        // A zero quantity is written back as 1 on the OrderItem itself, so the model changes
        // during binding.
        item.quantity = if (item.quantity == 0) 1 else item.quantity
        val currency = realmGadget?.currencySymbol

        if (item.size != null) {
            holder.tvSize?.visibility = View.VISIBLE
            holder.tvSize?.text = mContext.getString(R.string.take_away_size, item.size.name)
        } else {
            holder.tvSize?.visibility = View.GONE
        }

        if (!subproduct) {
            // This is product
            if (item.price <= 0) {
                // Price is not set yet
                holder.tvPrice?.text = null
                holder.tvInitPrice?.text = null
                holder.tvCurrency?.text = null
            } else {
                val price = item.initialPrice

                // A discount turns the current price red and shows the initial price struck
                // through beside it.
                if (item.discount > 0) {
                    holder.tvPrice?.setTextColor(Color.RED)
                    holder.tvInitPrice?.text = "$price"
                    holder.tvInitPrice?.paintFlags = holder.tvInitPrice!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                } else {
                    holder.tvPrice?.setTextColor(ContextCompat.getColor(mContext, R.color.ams_main_text_color))
                    holder.tvInitPrice?.text = null
                }
                holder.tvCurrency?.text = "$currency"
                holder.tvPrice?.text = item.formattedPrice
            }
        } else {
            // Sub-products show price and currency together in the price field.
            holder.tvPrice?.text = item.formattedPrice + " " + currency
        }

        if (!subproduct) {
            Glide.with(mContext).load(item.product.photo.large).into(holder.ivPicture)
            // The gadget title prefixes the product name, and an empty string is used when no
            // gadget was found.
            holder.tvName?.text = (realmGadget?.title ?: "") + " " + item.product.name
            holder.tvName?.setBackgroundColor(AppContentSettings.getInstance().backgroundColor)

            val unlimited = item.product.isQuantityNotLimited
            holder.quantityPicker?.setQuantityNotLimited(unlimited)

            // The maximum is only given to the picker when the product's quantity is limited.
            if (!unlimited) {
                holder.quantityPicker?.setMaxQuantity(item.product.maxAvailableQuantity)
            }

        } else {
            holder.tvName?.text = item.subProduct.name
            holder.tvName?.setBackgroundColor(Color.TRANSPARENT)
        }

        if (item.product != null) {
            holder.quantityPicker?.setBaseQuantity(item.product.baseQty)
        }

        // Each bind creates a fresh listener holding this row, which replaces the listener left on
        // a recycled view.
        val listener = CartItemListener(cartItem)

        // An unavailable row shows its overlay, turns the name background grey and hides the
        // picker, but the remove button stays wired.
        if (cartItem.isAvailable) {
            holder.flUnavailable?.visibility = View.GONE
            holder.quantityPicker?.visibility = View.VISIBLE
            holder.quantityPicker?.setQuantity(item.quantity)

            holder.quantityPicker?.setQuantityPickerListener(listener)
        } else {
            holder.flUnavailable?.visibility = View.VISIBLE
            holder.tvName?.setBackgroundColor(Color.LTGRAY)

            holder.quantityPicker?.visibility = View.GONE
        }

        holder.btnRemove?.setOnClickListener(listener)
    }

    override fun getItemCount(): Int {
        return if (mData == null) {
            0
        } else {
            mData!!.size
        }
    }

    fun setCartCallback(cartCallback: CartCallback) {
        mCartCallback = cartCallback
    }

    /**
     * Every view is nullable because one holder class serves all four layouts, and each layout
     * contains only some of these ids.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPiecesInPackFull: TextView? = view.findViewById(R.id.tvPiecesInPackFull)
        val tvPiecesInPack: TextView? = view.findViewById(R.id.tvPiecesInPack)
        val tvInitPrice: TextView? = view.findViewById(R.id.take_away_initial_price)
        val tvCurrency: TextView? = view.findViewById(R.id.take_away_currency)
        val tvName: TextView? = view.findViewById(R.id.take_away_name)
        val tvPrice: TextView? = view.findViewById(R.id.take_away_price)

        val tvSize: TextView? = view.findViewById(R.id.take_away_product_size)

        val quantityPicker: QuantityPicker? = view.findViewById(R.id.take_away_quantity)
        val btnRemove: View? = view.findViewById(R.id.take_away_remove_position)
        val ivPicture: ImageView? = view.findViewById(R.id.image)
        val btnRemoveUnavailable: Button? = view.findViewById(R.id.btnRemoveUnavailable)

        val flUnavailable: View? = view.findViewById(R.id.flUnavailable)
    }

    /**
     * Implemented by the host to change the cart model; recalculate is called after every removal
     * and quantity change.
     */
    interface CartCallback {
        fun recalculate()

        fun onCartItemRemoved(cartItem: CartItem)

        fun onRemoveAllUnavailable()
    }

    /**
     * isAvailable is mutable and is read at bind time to pick the available or unavailable look.
     */
    class CartItem(val type: Int, val orderItem: OrderItem?, val gadgetId: Long?, val orderItemId: Long, var isAvailable: Boolean) {
        val isProduct: Boolean
            get() {
                return type == TYPE_PRODUCT
            }
    }

    /**
     * Handles events for one row, both clicks on the remove button and quantity picker events.
     */
    private inner class CartItemListener(private val cartItem: CartItem) : View.OnClickListener, QuantityPicker.QuantityPickerListener {

        private val isProduct: Boolean
        private val item: OrderItem
        private var maxPerOrder: Int = 0
        private var remainingQuantity: Int = 0

        // Sum of quantities of all cart entries for the same product
        private val totalCountInOrder: Int
            get() {
                // Runs again on each read and includes this row's quantity as just set by
                // onValidate. For example, two rows of the same product with 2 and 3 give 5.
                var totalCountInOrder = 0

                if (mData != null) {
                    val productsToCalc: MutableList<CartItem> = mutableListOf()

                    for (item in mData!!) {
                        if (item.isProduct && item.orderItem!!.product.id == this.item.product.id) {
                            productsToCalc.add(item)
                        }
                    }

                    for (item in productsToCalc) {
                        totalCountInOrder += item.orderItem!!.quantity
                    }

                }

                return totalCountInOrder
            }

        /**
         * The limits are taken when the row is bound; sub-product rows leave them at 0 and never
         * check them.
         */
        init {
            this.isProduct = cartItem.isProduct
            this.item = cartItem.orderItem!!

            if (isProduct) {
                maxPerOrder = item.product.maxQuantityPerOrderForCalc
                remainingQuantity = item.product.remainingQuantity
            }
        }

        override fun onClick(view: View) {
            removeItem()
        }

        /**
         * Removal is reported before recalculation, and both steps are skipped while no callback
         * is set.
         */
        private fun removeItem() {
            if (mCartCallback != null) {
                mCartCallback!!.onCartItemRemoved(cartItem)
            }

            if (mCartCallback != null) {
                mCartCallback!!.recalculate()
            }
        }

        /**
         * When the picker goes below its minimum, the row is removed from the cart.
         */
        override fun onMinReached() {
            removeItem()
        }

        override fun onCountChanged(quantity: Int) {
            if (mCartCallback != null) {
                mCartCallback!!.recalculate()
            }
        }

        override fun onValidate(numberToValidate: Int): Int {
            // The new value is stored before the limit check, so totalCountInOrder already
            // includes it.
            item.quantity = numberToValidate

            if (isProduct) {
                val baseQuantity = item.product.baseQty

                if (baseQuantity != null) {
                    // A value below the product's base quantity is raised to the base, and the
                    // other limits are not checked.
                    if (numberToValidate < baseQuantity) {
                        item.quantity = baseQuantity
                        return baseQuantity
                    }
                }

                val totalCountInOrder = totalCountInOrder

                // Because && binds tighter than ||, this is true when a per-order limit exists and
                // is exceeded, or when stock is limited and exceeded. For example, with
                // maxPerOrder 5, another row holding 3 and a new value of 3, the total is 6, so
                // the value steps back to 2.
                if (item.product.maxQuantityPerOrder != null && totalCountInOrder > maxPerOrder ||
                        !item.product.isRemainingQuantityNotLimited && totalCountInOrder > remainingQuantity) {

                    // The value only ever steps back by one, and a zero value is returned
                    // unchanged.
                    if (numberToValidate > 0) {
                        item.quantity = numberToValidate - 1

                        return item.quantity
                    }

                    return numberToValidate
                }


                return numberToValidate
            }

            return numberToValidate

        }
    }
}

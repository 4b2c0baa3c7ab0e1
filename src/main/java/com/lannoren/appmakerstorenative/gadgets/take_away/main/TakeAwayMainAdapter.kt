/*
 * Binds one growing list of catalogue rows, each either as a category row, which reuses
 * CategoryListFragment's holder, or as a product row with its own ViewHolder. addItems appends a
 * page and tags its items with their parent. The layout resource id doubles as the view type, so
 * onCreateViewHolder inflates straight from it. Every row's click goes to the constructor's
 * listener.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.gadgets.take_away.chooser.CategoryListFragment
import com.lannoren.appmakerstorenative.managers.CartController
import io.realm.Realm

/** A catalogue level's rows: categories, then products with their price and the count in the cart. */
class TakeAwayMainAdapter(private val realm: Realm, private val gadgetId: Long, private val currency: String?,
                          private val listener: (RealmTakeAwayItem) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items = ArrayList<RealmTakeAwayItem>()

    fun addItems(page: List<RealmTakeAwayItem>?, parent: RealmTakeAwayItem?) {
        // Each item of the page records the level it was loaded under before it is added; a null
        // page adds nothing but still notifies.
        page?.forEach { it.rootItem = parent }
        items.addAll(page ?: emptyList())
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (items[position].isCategory) R.layout.item_take_away_category else R.layout.item_take_away_product

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return if (viewType == R.layout.item_take_away_category) CategoryListFragment.ViewHolder(view) else ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Set on every bind, because holders are reused for other positions.
        holder.itemView.setOnClickListener { listener(item) }
        if (holder is CategoryListFragment.ViewHolder) {
            holder.tvTitle.text = item.name
            holder.tvCount?.text = item.productsCount.toString()
            // The count and icon views may be absent from this layout; the icon is hidden when it
            // is present.
            holder.ivIcon?.visibility = View.GONE
            return
        }
        // Every other holder was built from the product layout.
        holder as ViewHolder
        holder.tvTitle.text = item.name
        holder.tvSubtitle.text = item.subtitle
        holder.tvPrice.text = holder.itemView.context.getString(R.string.take_away_price, item.formattedPrice, currency ?: "")
        holder.tvStatus.text = item.status?.name
        holder.tvBarcode1.text = item.barcode1
        holder.saleBadgeContainer.visibility = if (item.discount > 0) View.VISIBLE else View.GONE
        holder.tvSaleBadge.text = item.formattedDiscount + "%"
        // Read from the Realm on each bind, so notifyDataSetChanged also refreshes the cart
        // counts; a count of 0 hides the badge.
        val count = CartController.getTotalProductCount(realm, gadgetId, item.id)
        holder.tvCountInCart.text = count.toString()
        holder.tvCountInCart.visibility = if (count > 0) View.VISIBLE else View.GONE
        val url = item.photo?.large
        holder.imageView.visibility = if (url == null) View.GONE else View.VISIBLE
        if (url != null) Glide.with(holder.imageView.context).load(url).into(holder.imageView)
    }
}

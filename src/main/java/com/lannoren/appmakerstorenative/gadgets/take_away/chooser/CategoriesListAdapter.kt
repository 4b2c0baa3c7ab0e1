/*
 * Binds categories to CategoryListFragment rows, using an item layout that can be swapped and in
 * which the count and icon views may be missing. The row whose id equals selectionId is shown
 * through its activated state. A tap hands that row's item to the listener.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.chooser

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

/** The categories of a level; each page given to [setData] is appended, null clears. */
class CategoriesListAdapter(private val context: Context) : RecyclerView.Adapter<CategoryListFragment.ViewHolder>() {
    private val items = ArrayList<RealmTakeAwayItem>()
    /**
     * Only rows created after a change use the new layout. Holders that already exist keep the
     * layout they were built with.
     */
    private var itemLayout = R.layout.item_take_away_category
    /**
     * While it is null, taps do nothing.
     */
    private var listener: ((RealmTakeAwayItem?) -> Unit)? = null
    /**
     * Starts at 0, so no row is activated unless an item has id 0.
     */
    private var selectionId: Long = 0

    fun setData(data: List<RealmTakeAwayItem>?) {
        // Pages are appended as given, and an item that repeats shows twice.
        if (data == null) items.clear() else items.addAll(data)
        notifyDataSetChanged()
    }

    fun setItemLayout(layoutRes: Int) {
        itemLayout = layoutRes
    }

    fun setListener(listener: ((RealmTakeAwayItem?) -> Unit)?) {
        this.listener = listener
    }

    fun setSelectionId(selectionId: Long) {
        this.selectionId = selectionId
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CategoryListFragment.ViewHolder(LayoutInflater.from(context).inflate(itemLayout, parent, false))

    override fun onBindViewHolder(holder: CategoryListFragment.ViewHolder, position: Int) {
        val item = items[position]
        holder.tvTitle.text = item.name
        // The safe call lets layouts without a count view work.
        holder.tvCount?.text = item.productsCount.toString()
        holder.llContainer.isActivated = item.id == selectionId
        // The listener is read at tap time, so a later setListener also applies to rows already
        // bound.
        holder.llContainer.setOnClickListener { listener?.invoke(item) }
        val url = item.photo?.large
        // The icon is hidden when the item has no large photo URL.
        holder.ivIcon?.visibility = if (url == null) View.GONE else View.VISIBLE
        if (url != null && holder.ivIcon != null) Glide.with(context).load(url).into(holder.ivIcon)
    }
}

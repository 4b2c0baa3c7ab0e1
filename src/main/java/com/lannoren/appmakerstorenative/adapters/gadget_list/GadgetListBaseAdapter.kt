/*
 * Positions run in this order: the header (0 or 1), then the gadgets, then the footer (0 or 1).
 * The view type follows from the position, and a gadget's index is its position minus the header
 * count. The screen supplies the header and footer as single views, and each holder wraps them in
 * a fresh frame. Rows call the click listener with their gadget.
 */
package com.lannoren.appmakerstorenative.adapters.gadget_list

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.setInverseTextColorWithShadow

/** The home list: an optional header first, the gadgets in the theme's row layout, an optional footer last. */
open class GadgetListBaseAdapter(private val context: Context?, @LayoutRes private val rowLayout: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var gadgets: List<RealmGadget> = emptyList()
    private var headerView: View? = null
    private var footerView: View? = null
    private var listener: OnGadgetItemClickListener? = null
    /**
     * Read once, when the adapter is constructed.
     */
    private val isMainLight = AppContentSettings.getInstance().isMainLight

    fun setOnGadgetItemClickListener(listener: OnGadgetItemClickListener) {
        this.listener = listener
    }

    /**
     * Neither the header nor the footer setter notifies the adapter; the change shows at the next
     * setData or refresh.
     */
    fun setHeaderView(view: View) {
        headerView = view
    }

    fun setFooterView(view: View) {
        footerView = view
    }

    fun setData(gadgets: List<RealmGadget>) {
        this.gadgets = gadgets
        notifyDataSetChanged()
    }

    private val headerCount get() = if (headerView == null) 0 else 1

    /**
     * Example: a header, 3 gadgets and a footer give 5 items.
     */
    override fun getItemCount() = headerCount + gadgets.size + if (footerView == null) 0 else 1

    override fun getItemViewType(position: Int) = when {
        position < headerCount -> TYPE_HEADER
        // Example with a header and 3 gadgets: position 0 is the header, 1 to 3 are gadgets 0 to
        // 2, and 4 is the footer.
        position - headerCount >= gadgets.size -> TYPE_FOOTER
        else -> TYPE_GADGET
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // The !! holds because these types are returned only while the matching view is set.
        TYPE_HEADER -> fixedHolder(parent, headerView!!)
        TYPE_FOOTER -> fixedHolder(parent, footerView!!)
        else -> GadgetHolder(LayoutInflater.from(parent.context).inflate(rowLayout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header and footer holders need no binding.
        if (holder !is GadgetHolder) return
        val gadget = gadgets[position - headerCount]
        holder.tvTitle.text = gadget.title
        // Styles the title by whether the main theme is light.
        setInverseTextColorWithShadow(holder.tvTitle, isMainLight)
        // The icon loads only when the adapter has a context and the gadget has an original icon.
        gadget.icon?.original?.let { if (context != null) Glide.with(context).load(it).into(holder.ivIcon) }
        holder.itemView.setOnClickListener { listener?.onGadgetClicked(gadget) }
    }

    /** The header and footer are single views: each new holder of theirs takes the view over from the last one. */
    private fun fixedHolder(parent: ViewGroup, view: View): RecyclerView.ViewHolder {
        (view.parent as? ViewGroup)?.removeView(view)
        val frame = FrameLayout(parent.context)
        // RecyclerView needs its own LayoutParams on item roots: full width and content height.
        frame.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // addView throws for a view that still has a parent, so the view is removed from its old
        // frame first.
        frame.addView(view)
        return object : RecyclerView.ViewHolder(frame) {}
    }

    private class GadgetHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val ivIcon: ImageView = view.findViewById(R.id.ivIcon)
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_GADGET = 1
        private const val TYPE_FOOTER = 2
    }
}

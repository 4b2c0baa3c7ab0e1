/*
 * Binds Realm blog items to list rows that show a title, an optional picture and a date.
 * BaseRealmAdapter supplies the items through getItem and the onItemClickListener, which gets each
 * row's click together with its item.
 */
package com.lannoren.appmakerstorenative.gadgets.blog

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBlogItem
import com.lannoren.appmakerstorenative.utils.Glider

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BlogMainAdapter(context: Context) : BaseRealmAdapter<RealmBlogItem>(context) {

    /**
     * A single formatter is shared by all binds; "MMMM" writes the full month name in the device's
     * default locale.
     */
    private val mDateFormat = SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlogMainAdapter.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.fragment_gadget_blog_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(genericHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = genericHolder as ViewHolder
        val blogItem = getItem(position)

        holder.tvTitle.text = blogItem.listTitle

        val photoUrl = blogItem.originalPhoto
        // Rows are recycled, so visibility is set in both branches; otherwise a row without a
        // photo could keep the picture view state left by the item bound before it.
        if (!TextUtils.isEmpty(photoUrl)) {
            holder.ivPicture.visibility = View.VISIBLE
            Glider.show(context, photoUrl, holder.ivPicture)
        } else {
            holder.ivPicture.visibility = View.GONE
        }

        // createdAt is in seconds
        holder.tvDate.text = mDateFormat.format(Date(blogItem.createdAt * 1000L))

        holder.itemView.setOnClickListener {
            // adapterPosition is read when the click happens, so it follows any moves since
            // binding, while blogItem is the item captured at bind time.
            onItemClickListener?.onItemClick(genericHolder.adapterPosition, blogItem)
        }
    }

    /**
     * The three views are looked up once per holder and reused on every later bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(com.mobilesapp.appLandBcompany.R.id.tvTitle)
        val tvDate: TextView = itemView.findViewById(com.mobilesapp.appLandBcompany.R.id.tvDate)
        val ivPicture: ImageView = itemView.findViewById(com.mobilesapp.appLandBcompany.R.id.ivPicture)
    }
}

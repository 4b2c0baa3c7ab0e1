/*
 * Shows one image per stamp slot in a grid of cards. Slots whose position is at or past
 * collectedCount are drawn at a quarter of full opacity.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.lannoren.appmakerstorenative.R

/** The card's stamp slots: the first [collectedCount] are collected and show in full, the rest faded. */
class StampDataAdapter(private val activity: Activity?, private val images: ArrayList<String?>, private val collectedCount: Int) :
        RecyclerView.Adapter<StampDataAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image = view.findViewById<ImageView>(R.id.ivPicture)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_stamp, parent, false))

    override fun getItemCount() = images.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Example: with collectedCount 3, positions 0 to 2 show at full opacity and position 3
        // onward at 0.25. Alpha is set on every bind because holders are recycled.
        holder.image.alpha = if (position < collectedCount) 1f else 0.25f
        // With no activity, no image is loaded, and a recycled row keeps the image it showed last.
        if (activity != null) Glide.with(activity).load(images[position]).into(holder.image)
    }
}

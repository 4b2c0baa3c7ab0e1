/*
 * Caches the title, description, picture, favorite-mark and date views of one RSS list row, looked
 * up once when the holder is created.
 */
package com.lannoren.appmakerstorenative.fragments.rss

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.mobilesapp.appLandBcompany.R

class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
    val tvTitle = convertView.findViewById<TextView>(R.id.tvTitle)
    val tvDescription = convertView.findViewById<TextView>(R.id.tvDescription)
    val ivPicture = convertView.findViewById<ImageView>(R.id.ivPicture)
    /**
     * This id comes from the app's own R class, while the other four come from
     * com.mobilesapp.appLandBcompany.R.
     */
    val ivFavoriteMark = convertView.findViewById<ImageView>(com.lannoren.appmakerstorenative.R.id.ivFavoriteMark)
    val tvDate = convertView.findViewById<TextView>(R.id.tvDate)
}

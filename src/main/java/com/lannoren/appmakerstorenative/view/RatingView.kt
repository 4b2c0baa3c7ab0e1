/*
 * Five star ImageViews in a row. Setting rating makes the first round(rating) of them opaque and
 * the rest faint. loadImage swaps every star's picture for one URL loaded through Glide, and keeps
 * the default star when the URL is null.
 */
package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.lannoren.appmakerstorenative.R

/** Five stars (the gadget's rating picture, or a plain star), the first [rating] of them lit. */
class RatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val stars = List(5) { ImageView(context).also { addView(it) } }

    var rating: Float = 0f
        set(value) {
            field = value
            // Math.round means 3.5 lights four stars and 3.4 lights three; anything above 5 lights
            // all five, and 0.4 or less lights none.
            stars.forEachIndexed { i, star -> star.alpha = if (i < Math.round(value)) 1f else 0.25f }
        }

    constructor(context: Context, size: Int, rating: Float) : this(context) {
        setHeight(size)
        this.rating = rating
    }

    init {
        stars.forEach { it.setImageResource(R.drawable.info_rating_star) }
        rating = 0f
    }

    fun setHeight(height: Int) {
        stars.forEach { it.layoutParams = LayoutParams(height, height) }
    }

    fun loadImage(url: String?) {
        if (url != null) stars.forEach { Glide.with(context).load(url).into(it) }
    }
}

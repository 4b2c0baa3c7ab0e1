/*
 * Holds the views of one take-away item row, looked up once when the holder is built so binding
 * code can reuse them without searching again. Every field is non-null, so building a holder fails
 * at once if the inflated row lacks any of these ids.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannoren.appmakerstorenative.R

class ViewHolder(
        view: View
) : RecyclerView.ViewHolder(view) {

    val imageView: ImageView = view.findViewById(R.id.image)
    /**
     * The title uses the platform's text1 id, not an app resource, so the row layout must declare
     * that id.
     */
    val tvTitle: TextView = view.findViewById(android.R.id.text1)
    val tvPrice: TextView = view.findViewById(R.id.take_away_price)
    val tvSubtitle: TextView = view.findViewById(R.id.text_view_subtitle)
    val tvBarcode1: TextView = view.findViewById(R.id.tvBarcode1)
    val btnRemoveFromCart: View = view.findViewById(R.id.btnRemoveFromCart)
    val btnAddToCart: View = view.findViewById(R.id.btnAddToCart)
    val tvDiscount: TextView = view.findViewById(R.id.tvDiscount)
    val tvDiscountLabel: TextView = view.findViewById(R.id.tvDiscountLabel)
    val tvStatus : TextView = view.findViewById(R.id.tvStatus)
    val tvPiecesInPack : TextView = view.findViewById(R.id.tvPiecesInPack)
    val tvPiecesInPackLabel : TextView = view.findViewById(R.id.tvPiecesInPackLabel)
    /**
     * Typed as ViewGroup, so the views with these ids must be layout containers or the cast fails
     * when the holder is built.
     */
    val rootContainer : ViewGroup = view.findViewById(R.id.rootContainer)
    val tvQuantity : TextView = view.findViewById(R.id.tvQuantity)
    val tvQuantityLabel : TextView = view.findViewById(R.id.tvQuantityLabel)
    val tvCountInCart : TextView = view.findViewById(R.id.tvCountInCart)
    val tvTotalCountInCart : TextView = view.findViewById(R.id.tvTotalCountInCart)
    val tvSaleBadge : TextView = view.findViewById(R.id.tvSale)
    val saleBadgeContainer : ViewGroup = view.findViewById(R.id.llSaleBadge)
    val tvBaseQty : TextView = view.findViewById(R.id.tvBaseQty)
}

/*
 * Builds a rating dialog in code, posts the stars and comment for an item, and records the rating
 * the server returns. On success the rating is stamped with the item id and written to the
 * fragment's Realm, where RatingBarUtils.isItemRated counts it by that id. It is then appended to
 * the item's own list before onRated runs.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import io.realm.RealmList

/** Asks for stars and a comment, sends them, and adds the recorded rating to the item. */
object RateItDialog {
    fun show(fragment: BaseRealmGadgetFragment, item: RealmInformationItem, onRated: () -> Unit) {
        val context = fragment.requireContext()
        // Whole-star steps starting at five, so the toInt below loses nothing: four stars send 4.
        val ratingBar = RatingBar(context).apply { numStars = 5; stepSize = 1f; rating = 5f }
        val comment = EditText(context).apply { setHint(R.string.info_rate_comment) }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(ratingBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(comment)
        }
        AlertDialog.Builder(context)
                .setTitle(R.string.info_rate_it)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.info_rate_send) { _, _ ->
                    val body = JsonObject()
                    body.addProperty("rating", ratingBar.rating.toInt())
                    body.addProperty("comment", comment.text.toString())
                    fragment.spiceManager.execute(object : BaseRetrofitRequest<InfoRating>() {
                        // A missing service yields a null result, which the success handler
                        // ignores.
                        override fun loadDataFromNetwork() = service?.createRating(fragment.gadgetId, item.id, body)
                    }, object : BaseErrorRequestListener<InfoRating>(fragment.activity) {
                        override fun onRequestSuccess(result: InfoRating?) {
                            super.onRequestSuccess(result)
                            if (result == null) return
                            // Set before storing, since the stored copy is looked up by itemId.
                            result.itemId = item.id
                            // copyToRealmOrUpdate replaces a stored rating with the same primary
                            // key instead of adding a second one.
                            fragment.realm.executeTransaction { it.copyToRealmOrUpdate(result) }
                            (item.ratings ?: RealmList<InfoRating>().also { item.ratings = it }).add(result)
                            // The storage above happens even if the fragment is gone; only the
                            // callback needs it attached.
                            if (fragment.isAdded) onRated()
                        }
                    })
                }
                .show()
    }
}

/*
 * Lists places passed as a parcelable extra, each row showing the title over the address, or over
 * the coordinates when no address is set. A tap sends a geo: view intent with the place's point,
 * using its encoded title as the label. start packs a single item or a whole list into that extra.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem

/** The places to show on a map: one row each; a row opens the place in a maps app. */
class RouteActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.poi_open_on_map)
        val places = intent.getParcelableArrayListExtra<RealmInformationItem>(EXTRA_PLACES).orEmpty()
        setContentView(ListView(this).apply {
            // Fallback example: with no address, latitude 52.5 and longitude 13.4 show as "52.5,
            // 13.4".
            adapter = ArrayAdapter(this@RouteActivity, android.R.layout.simple_list_item_1, places.map { it.title + "\n" + (it.address ?: "${it.latitude}, ${it.longitude}") })
            setOnItemClickListener { _, _, position, _ ->
                val place = places[position]
                val point = "${place.latitude},${place.longitude}"
                // Title "Old Mill" at that point gives geo:52.5,13.4?q=52.5,13.4(Old%20Mill).
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$point?q=$point(${Uri.encode(place.title ?: "")})")))
            }
        })
    }

    companion object {
        const val EXTRA_PLACES = "places"

        /** Shows [infoItem], or else [itemsList]; the gadget, paging, category and team flags are the caller's context. */
        fun start(activity: Activity, gadgetId: Long, isPagination: Boolean, categoryId: Long = 0, isTeamAdding: Boolean = false,
                  itemsList: List<RealmInformationItem>? = null, infoItem: RealmInformationItem? = null) {
            // A given infoItem wins over itemsList; with neither, the screen opens on an empty
            // list.
            val places = ArrayList(infoItem?.let { listOf(it) } ?: itemsList.orEmpty())
            activity.startActivity(Intent(activity, RouteActivity::class.java).putParcelableArrayListExtra(EXTRA_PLACES, places))
        }
    }
}

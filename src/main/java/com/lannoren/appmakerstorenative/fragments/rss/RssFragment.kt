/*
 * Lists this gadget's feed entries from Realm in a RecyclerView, each showing a title, an HTML
 * description, a date and an optional picture. The query runs once in onViewCreated, and the
 * adapter indexes its result by position. A tap hands the entry to open, which chooses between
 * downloading the enclosure and opening the link.
 */
package com.lannoren.appmakerstorenative.fragments.rss

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmRssItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.IntentUtils
import java.text.DateFormat
import java.util.Date

/** The feed's entries; an entry with an attached file downloads it, else its link opens. */
class RssFragment : BaseRealmGadgetFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.recycler_view_with_progress, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDefaultTitle()
        // Filtered on the gadget id from the arguments, and the adapter reads this result
        // directly, so rows follow its order.
        val items = realm.where(RealmRssItem::class.java).equalTo("gadgetId", gadgetId).findAll()
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = object : RecyclerView.Adapter<ViewHolder>() {
                override fun getItemCount() = items.size

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                        ViewHolder(layoutInflater.inflate(R.layout.item_rss, parent, false))

                override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                    val item = items[position]
                    holder.tvTitle.text = item.title
                    // A null description is shown as empty text.
                    holder.tvDescription.text = Html.fromHtml(item.description ?: "")
                    // The stored date is in seconds, and multiplying by 1000 gives the
                    // milliseconds Date expects, so 1500000000 becomes 1500000000000.
                    holder.tvDate.text = DateFormat.getDateInstance().format(Date(item.date * 1000L))
                    // The picture slot is hidden when there is no photo URL, but Glider is still
                    // called with that value.
                    holder.ivPicture.visibility = if (item.originalPhoto.isNullOrEmpty()) View.GONE else View.VISIBLE
                    Glider.show(activity, item.originalPhoto, holder.ivPicture)
                    holder.itemView.setOnClickListener { open(item) }
                }
            }
        }
        // The flag is true only when the query found no entries.
        stopProgress(items.isEmpty())
    }

    private fun open(item: RealmRssItem) {
        val url = item.enclosureUrl
        // An enclosure URL takes precedence over the link, and a null title or type is passed on
        // as an empty string.
        if (url.isNullOrEmpty()) IntentUtils.openLink(activity, item.link)
        else RssFileDownloader(activity!!, url, item.title ?: "", item.enclosureType ?: "")
    }
}

/*
 * Shows a list of feed items, each as an optional picture, a title, a rich-text description and a
 * date. Every bind resets each view for the item at that position, so a recycled holder keeps
 * nothing from the item it showed before. A title or a date is turned into a link only when its
 * URL is present. Title links open on a click through IntentUtils, and the date is linkified to
 * urlDate through the shared pattern and transform filter.
 */
package com.lannoren.appmakerstorenative.gadgets.facebook

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.view.ThemedSpannedTextView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

class FacebookContentFragmentAdapter(private val context: Activity, private val data: List<FacebookItem>) : RecyclerView.Adapter<FacebookContentFragmentAdapter.ViewHolder>() {
    /**
     * The day has no leading zero, the month is the full English month name and the year has four
     * digits. The US locale keeps the month names in English on every device.
     */
    private val dateFormat = SimpleDateFormat("d MMMM yyyy", Locale.US)
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Resolved once and reused for the colour span of every linked title.
     */
    private val color = ContextCompat.getColor(context, R.color.ams_dark_gray)
    /**
     * Matches one or more characters of any kind, so the whole date text becomes one single link.
     */
    private val patternDate = Pattern.compile("[\\W\\w\\s]+")
    // Removes the matched text, so the link becomes just the url passed as scheme
    private val transformFilter = object: Linkify.TransformFilter {
        override fun transformUrl(match: Matcher?, url: String): String {
            return patternDate.toString().toRegex().replace(url, "")
        }
    }

    override fun onCreateViewHolder(parent:ViewGroup, viewType:Int) : ViewHolder {
        return ViewHolder(layoutInflater.inflate(R.layout.fragment_gadget_facebook_list_item, parent, false))
    }

    override fun getItemCount():Int {
        return data.size
    }

    fun getItem(position:Int):FacebookItem {
        return data[position]
    }

    override fun onBindViewHolder(holder:ViewHolder, position:Int) {
        val item = getItem(position)
        val urlImage = item.urlImage
        // Without a URL the picture is hidden entirely, so it takes no space in the row.
        if (urlImage != null) {
            holder.imageView.visibility = View.VISIBLE
            Glide.with(context)
                    .load(urlImage)
                    .into(holder.imageView)
        } else {
            holder.imageView.visibility = View.GONE
        }
        if (item.urlTitle == null) {
            holder.tvTitle.text = item.title
            // Removes the listener a recycled holder may still carry, so a plain title never opens
            // the previous item's link.
            holder.tvTitle.setOnClickListener(null)
        } else {
            // Underlined and tinted text marks a title that has a link.
            holder.tvTitle.text = getSpannable(item.title)
            holder.tvTitle.setOnClickListener {
                IntentUtils.openLink(context, item.urlTitle)
            }
        }
        holder.tvDescription.loadSpannedText(item.description)
        if (item.date != null) {
            holder.tvDate.text = dateFormat.format(item.date)
        } else {
            // Cleared, so a recycled holder shows neither the previous item's date nor its link.
            holder.tvDate.text = null
        }
        if (item.urlDate != null) {
            // The scheme passed here is the whole link target, because the transform filter
            // empties the matched date text.
            Linkify.addLinks(holder.tvDate, patternDate, item.urlDate, null, transformFilter)
        }
    }

    class ViewHolder(view:View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.ivPicture)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDescription: ThemedSpannedTextView = view.findViewById(R.id.tvDescription)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
    }

    /**
     * Both spans cover the full text, from index 0 to its length. An empty title gets zero-length
     * spans.
     */
    private fun getSpannable(text:String):Spannable {
        val ss = SpannableString(text)
        ss.setSpan(UnderlineSpan(), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(ForegroundColorSpan(color), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ss
    }
}

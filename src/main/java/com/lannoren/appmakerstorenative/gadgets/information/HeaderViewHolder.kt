/*
 * Binds the header row of an information item list: title, HTML description, picture, address,
 * contact buttons, tags, rating summary and a map button. setHeaderView fills the static parts and
 * clears llContacts before rebuilding the contact buttons. initRatingBar and initMapButton are
 * separate calls. initMapButton appends to the same llContacts container, so its button lands
 * after the contacts only when it is called after setHeaderView. A later setHeaderView call
 * removes it again. hideViews hides the title, picture, address and description but leaves tags,
 * contacts and rating views as they were.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.utils.AppThemeUtils
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.lannoren.appmakerstorenative.view.RatingView
import com.bumptech.glide.Glide
import com.mobilesapp.appLandBcompany.R

internal class HeaderViewHolder(headerView: View) : RecyclerView.ViewHolder(headerView) {
    private val tvTitle: TextView = headerView.findViewById(R.id.tvTitle)
    private val webViewDescription: CustomWebView = headerView.findViewById(R.id.webViewDescription)
    private val tvTags: TextView = headerView.findViewById(R.id.tvTags)
    private val ivPicture: ImageView = headerView.findViewById(R.id.ivPicture)
    private val tvAddress: TextView = headerView.findViewById(R.id.tvAddress)
    private val llContacts: LinearLayout = headerView.findViewById(com.lannoren.appmakerstorenative.R.id.llInformationContacts)
    private val llRating: LinearLayout = headerView.findViewById(R.id.llRating)
    private val btnRateIt: Button = headerView.findViewById(com.lannoren.appmakerstorenative.R.id.btnRateIt)

    fun setHeaderView(context: Activity, item: RealmInformationItem) {
        // The holder can be rebound, so old contact and map buttons are removed first; otherwise
        // each bind would append duplicates.
        llContacts.removeAllViews()
        val title = item.title
        val description = item.description
        val address = item.address
        tvTitle.text = title
        tvTitle.visibility = View.VISIBLE
        if (!TextUtils.isEmpty(description)) {
            webViewDescription.visibility = View.VISIBLE
            webViewDescription.loadData(description)
        } else {
            webViewDescription.visibility = View.GONE
        }
        val originalPhoto = item.originalPhoto
        if (!TextUtils.isEmpty(originalPhoto)) {
            ivPicture.visibility = View.VISIBLE
            Glide.with(context).load(originalPhoto).asBitmap()
                    .transform(LogoTransformation(context))
                    .into(ivPicture)
            // Tapping the picture hands the original photo URL to any app that can view it, using
            // the item title as the chooser title.
            ivPicture.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(originalPhoto))
                context.startActivity(Intent.createChooser(intent, title))
            }
        } else {
            ivPicture.visibility = View.GONE
        }
        if (address != null && !TextUtils.isEmpty(address)) {
            tvAddress.visibility = View.VISIBLE
            tvAddress.text = address
        } else {
            tvAddress.visibility = View.GONE
        }
        initContacts(context, item)
        initTagsText(item)
    }

    internal fun hideViews() {
        ivPicture.visibility = View.GONE
        tvAddress.visibility = View.GONE
        webViewDescription.visibility = View.GONE
        tvTitle.visibility = View.GONE
    }

    /**
     * Reads the themed contact icons and adds one inflated button per contact to llContacts. When
     * the list is empty, llContacts visibility is not changed here.
     */
    @SuppressLint("ResourceType")
    private fun initContacts(context: Activity, item: RealmInformationItem) {
        val contacts = item.contacts
        if (!ListUtils.isEmpty(contacts)) {
            llContacts.visibility = View.VISIBLE

            // The attributes are returned in array order, so indices 0, 1 and 2 map to the email,
            // phone and link drawables.
            val typedArray = context.theme.obtainStyledAttributes(intArrayOf(
                    com.lannoren.appmakerstorenative.R.attr.emailDrawable,
                    com.lannoren.appmakerstorenative.R.attr.phoneDrawable,
                    com.lannoren.appmakerstorenative.R.attr.linkDrawable))
            val drawableMail = typedArray.getDrawable(0)
            val drawablePhone = typedArray.getDrawable(1)
            val drawableLink = typedArray.getDrawable(2)
            // The drawables are already extracted, so the TypedArray can be returned to the system
            // before the loop.
            typedArray.recycle()

            for (contact in contacts) {
                val buttonView = getButtonView(context)

                val label = contact.label
                val value = contact.value
                val itemType = contact.itemType

                // The type string picks the intent: email opens a mailto: compose screen, phone
                // opens the dialer with tel:, link goes through IntentUtils. Any other type makes
                // the button do nothing on click.
                buttonView.setOnClickListener {
                    when (itemType) {
                        "email" -> context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$value")))
                        "phone" -> context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$value")))
                        "link" -> IntentUtils.openLink(context, value)
                    }
                }

                val text1 = buttonView.findViewById<TextView>(com.lannoren.appmakerstorenative.R.id.text1)
                text1.text = label

                val text2 = buttonView.findViewById<TextView>(com.lannoren.appmakerstorenative.R.id.text2)
                text2.text = value

                val ivIcon = buttonView.findViewById<ImageView>(R.id.ivIcon)
                // Contacts of an unknown type keep their text but lose their icon.
                when (itemType) {
                    "email" -> ivIcon.setImageDrawable(drawableMail)
                    "phone" -> ivIcon.setImageDrawable(drawablePhone)
                    "link" -> ivIcon.setImageDrawable(drawableLink)
                    else -> ivIcon.visibility = View.GONE
                }
                llContacts.addView(buttonView)
            }
        }
    }

    private fun initTagsText(item: RealmInformationItem) {
        // Tags text is built from the item's tag list; with no tags the view is hidden so no empty
        // line remains.
        if (!ListUtils.isEmpty(item.tags)) {
            tvTags.visibility = View.VISIBLE
            tvTags.text = item.tagsFromList
        } else {
            tvTags.visibility = View.GONE
        }
    }

    /**
     * Shows either the rating summary or the rate button, never both. Clicks are forwarded to the
     * adapter's listener, which may be null.
     */
    fun initRatingBar(context: Activity, item: RealmInformationItem, imageUrl: String?, onItemClickListener: InformationFragmentAdapter.OnItemClickListener?, isItemRated: Boolean) {
        val ratings = item.ratings

        if (ratings != null && !ratings.isEmpty()) {
            // Clears the previous RatingView and count so a rebind does not stack them.
            llRating.removeAllViews()
            llRating.visibility = View.VISIBLE
            btnRateIt.visibility = View.GONE
            llRating.setOnClickListener { onItemClickListener?.onRatingClick(item) }
            val averageRating = RatingBarUtils.getAverageRating(ratings)
            val ratingSize = context.resources.getDimensionPixelSize(com.lannoren.appmakerstorenative.R.dimen.info_gadget_rating_img_size)
            val ratingView = RatingView(context, ratingSize, averageRating)
            ratingView.loadImage(imageUrl)
            llRating.addView(ratingView)
            val amountRatings = TextView(context)
            // For example, three ratings give the text " (3)" next to the stars.
            amountRatings.text = " (" + ratings.size + ")"
            amountRatings.textSize = 21f
            llRating.addView(amountRatings)
        } else {
            // With no ratings, an already rated item shows the moderation notice and its click
            // listener is removed. An unrated item gets a button that calls onRateItClick.
            if (isItemRated) {
                btnRateIt.setText(com.lannoren.appmakerstorenative.R.string.your_feedback_is_waiting_for_moderation)
                btnRateIt.setOnClickListener(null)
            } else {
                btnRateIt.setOnClickListener { onItemClickListener?.onRateItClick(item) }
            }
            btnRateIt.visibility = View.VISIBLE
            llRating.visibility = View.GONE
        }
    }

    /**
     * Inflates with llContacts as parent but not attached, so the layout params match the
     * container while the caller decides when to add it.
     */
    private fun getButtonView(context: Context): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val buttonView = inflater.inflate(com.lannoren.appmakerstorenative.R.layout.fragment_gadget_info_contact_item, llContacts, false)
        ViewCompat.setBackground(buttonView, AppThemeUtils.getRoundedButtonDrawable(context))
        return buttonView
    }

    /**
     * Both coordinates are needed for the map button. It also makes llContacts visible, even when
     * the item has no contacts.
     */
    fun initMapButton(context: Context, latitude: Double?, longitude: Double?, onItemClickListener: InformationFragmentAdapter.OnItemClickListener?) {
        if (latitude != null && longitude != null) {
            llContacts.visibility = View.VISIBLE

            val typedArray = context.theme.obtainStyledAttributes(intArrayOf(com.lannoren.appmakerstorenative.R.attr.pinDrawable))
            val drawable = typedArray.getDrawable(0)
            typedArray.recycle()

            val buttonView = getButtonView(context)
            buttonView.setOnClickListener { onItemClickListener?.onShowMapClick() }

            val text1 = buttonView.findViewById<TextView>(com.lannoren.appmakerstorenative.R.id.text1)
            text1.setText(com.lannoren.appmakerstorenative.R.string.poi_open_on_map)

            // The map button has a single label, so the second text line is hidden.
            val text2 = buttonView.findViewById<View>(com.lannoren.appmakerstorenative.R.id.text2)
            text2.visibility = View.GONE

            val ivIcon = buttonView.findViewById<ImageView>(R.id.ivIcon)
            ivIcon.setImageDrawable(drawable)

            llContacts.addView(buttonView)
        }
    }
}

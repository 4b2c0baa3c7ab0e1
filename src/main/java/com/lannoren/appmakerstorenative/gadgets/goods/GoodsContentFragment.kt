/*
 * Shows one goods item and lets the user open its link or share its image URL. onCreateView
 * fetches the item through getContentGadgetItem. It fills the name, the action bar title, the
 * Glide-loaded picture and the HTML description, and shows a link button when the item has a link.
 * The photo URL it stores in mUrlImage is the only state shared with the menu callbacks. The share
 * action appears only if onCreateView has already set that URL. Selecting it sends the URL as
 * text.
 */
package com.lannoren.appmakerstorenative.gadgets.goods

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmGoodsItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.utils.ShareUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.bumptech.glide.Glide

class GoodsContentFragment : BaseRealmGadgetFragment() {
    private var mUrlImage: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_gadget_goods_content, container, false)
        val textViewName: TextView = view.findViewById(R.id.textViewNameGoodsContent)
        val imageView: ImageView = view.findViewById(R.id.imageViewGoodsContent)
        val htmlTextView: CustomWebView = view.findViewById(R.id.htmlTextViewGoodsContent)

        // Without an item no view is built and mUrlImage stays unset, so the share action is never
        // offered.
        val item = getContentGadgetItem(RealmGoodsItem::class.java) ?: return null
        // A missing photo leaves mUrlImage null, which later hides the share action.
        mUrlImage = item.photo?.let { it.original }

        textViewName.text = item.name
        ActionBarUtils.setTitle(activity, item.name)

        Glide.with(activity)
                .load(mUrlImage)
                .asBitmap()
                .transform(LogoTransformation(activity))
                .into(imageView)

        htmlTextView.loadData(item.description)

        var link: String? = item.link
        if (!TextUtils.isEmpty(link)) {
            // Links without a scheme are opened as http
            link = if (link!!.startsWith("http") || link.startsWith("https")) link else "http://$link"
            val btnGo = view.findViewById<View>(com.mobilesapp.appLandBcompany.R.id.btnGo)
            btnGo.visibility = View.VISIBLE
            btnGo.setOnClickListener { IntentUtils.openLink(activity, link) }
        }
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The share menu is inflated only when an image URL is known, so the share handler below
        // only runs with a non-empty URL.
        if (!TextUtils.isEmpty(mUrlImage) && inflater != null) {
            inflater.inflate(R.menu.share_action, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item or any id other than share is passed to the base class.
        if (item == null || item.itemId != R.id.menu_item_share) {
            return super.onOptionsItemSelected(item)
        } else {
            // Only the URL string is shared, not the image itself.
            ShareUtils.shareText(activity, mUrlImage)
            return true
        }
    }

    companion object {
        /**
         * The arguments bundle is empty; the displayed item comes from getContentGadgetItem, not
         * from these arguments.
         */
        fun newInstance(): GoodsContentFragment {
            val args = Bundle()
            val fragment = GoodsContentFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

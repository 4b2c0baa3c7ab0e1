/*
 * Edits or creates an information article from a single item argument: a category means a new
 * article goes into it, and anything else is the article being changed. The save button sends
 * title and description as JSON, creating or updating by the same isCategory test, and on success
 * shows a toast and leaves the screen.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.google.gson.JsonObject
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.Toaster

/** For team members: a new article in the given category, or changes to the given article. */
class CreateItemFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_gadget_information_create, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both the bundle and the item are required; newInstance always puts them.
        val item = arguments!!.getParcelable<RealmInformationItem>(ARG_ITEM)!!
        val etTitle = view.findViewById<EditText>(R.id.etInfoTitle)
        val etDescription = view.findViewById<EditText>(R.id.etInfoDescription)
        // Only an existing article prefills the fields; for a new one the category's own texts are
        // left out.
        if (!item.isCategory) {
            etTitle.setText(item.title)
            etDescription.setText(item.description)
        }
        view.findViewById<Button>(R.id.btnInfoSave).setOnClickListener {
            val body = JsonObject()
            body.addProperty("title", etTitle.text.toString())
            body.addProperty("description", etDescription.text.toString())
            // The category id goes only with a create, tying the new article to it; an update
            // sends just the two texts.
            if (item.isCategory) body.addProperty("categoryId", item.id)
            spiceManager.execute(object : BaseRetrofitRequest<RealmInformationItem>() {
                override fun loadDataFromNetwork() = if (item.isCategory) service?.createInformationItem(gadgetId, body)
                else service?.updateInformationItem(gadgetId, item.id, body)
            }, object : BaseErrorRequestListener<RealmInformationItem>(activity) {
                override fun onRequestSuccess(result: RealmInformationItem?) {
                    super.onRequestSuccess(result)
                    // The reply can come after the fragment is removed; then neither the toast nor
                    // the back-stack pop runs.
                    if (isAdded) {
                        Toaster.showShort(activity, R.string.info_saved)
                        fragmentManager?.popBackStack()
                    }
                }
            })
        }
    }

    companion object {
        private const val ARG_ITEM = "arg_item"

        fun newInstance(gadgetId: Long, item: RealmInformationItem) = CreateItemFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_GADGET_ID, gadgetId)
                putParcelable(ARG_ITEM, item)
            }
        }
    }
}

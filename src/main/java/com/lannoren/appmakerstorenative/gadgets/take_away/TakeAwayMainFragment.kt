/*
 * Shows one level of the catalogue with paging. onViewCreated builds the list and asks for the
 * first page, and the endless scroll listener asks for each later page. Each response is appended
 * to the adapter. An item id in the arguments cuts this short by replacing the fragment with that
 * product's details. A tap on an item goes through openChildFragment. That puts a deeper level, or
 * the product's details, in this fragment's container, with the tapped item in the arguments and
 * the item id removed.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.GadgetTransactionImpl
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.details.TakeAwayDetailsFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.TakeAwayMainAdapter
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.view.ActionBarUtils

/** The shop: one level of the catalogue (the root, or the category in "arg_product"), its subcategories then its products. */
class TakeAwayMainFragment : TakeAwayBaseFragment() {
    private lateinit var adapter: TakeAwayMainAdapter
    /**
     * Read from the arguments on each access. It is null at the root level.
     */
    private val category: RealmTakeAwayItem?
        get() = arguments?.getParcelable(ARG_PRODUCT)

    /**
     * Each response's totalPagesCount is handed to this listener in fetchPage.
     */
    private val scrollListener = object : EndlessRecyclerViewScrollListener() {
        override fun onLoadMore(page: Int, totalItemsCount: Int) = fetchPage(page)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_gadget_take_away_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Done only on first creation, so a restored instance does not redirect again. Returning
        // early leaves the adapter unset, which is why onResume checks it.
        if (parentId > 0 && savedInstanceState == null) {
            // Opened on a product (as a search hit opens it): its details fetch it by id.
            val details = TakeAwayDetailsFragment.newInstance()
            details.arguments = arguments
            // Fragment.id is the container's id, so the details take this fragment's place.
            // Nothing is added to the back stack.
            fragmentManager!!.beginTransaction().replace(id, details).commit()
            return
        }
        // Shows the category's name, or the gadget's title at the root.
        ActionBarUtils.setTitle(activity, category?.name ?: realmGadget?.title)
        // A product's screen (ActionBarController) turns the title off.
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowTitleEnabled(true)
        // Tapping a row opens the child with a back-stack entry, so Back returns to this level.
        adapter = TakeAwayMainAdapter(realm, gadgetId, currency) { openChildFragment(this, it, true, false) }
        val rvItems = view.findViewById<RecyclerView>(R.id.rvItems)
        rvItems.layoutManager = LinearLayoutManager(activity)
        rvItems.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        rvItems.adapter = adapter
        // The scroll listener reads positions from the same layout manager the list uses.
        scrollListener.layoutManager = rvItems.layoutManager
        rvItems.addOnScrollListener(scrollListener)
        startProgress()
        // Progress stays on until the first page's response arrives.
        fetchPage(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX)
    }

    override fun onResume() {
        super.onResume()
        // Counts in the cart may have changed on the product's screen.
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
    }

    private fun fetchPage(page: Int) {
        // Category id 0 asks for the root level.
        spiceManager.execute(TakeAwayGadgetItemsRequest(gadgetId, category?.id ?: 0, null, page, null),
                object : RequestListener<TakeAwayGadgetItemWrapper> {
                    override fun onRequestSuccess(result: TakeAwayGadgetItemWrapper?) {
                        // A null result gives a total of 0.
                        scrollListener.setTotalPagesCount(result?.totalPagesCount ?: 0)
                        adapter.addItems(result?.items, category)
                        // Passes whether the list is still empty after this page.
                        stopProgress(adapter.itemCount == 0)
                    }

                    override fun onRequestFailure(throwable: Throwable) {
                        // Rows from pages that already arrived stay on screen.
                        stopProgress(adapter.itemCount == 0)
                        showError(R.string.error_request_error)
                    }
                })
    }

    companion object {
        const val ARG_PRODUCT = "arg_product"
        const val ARG_RETURN_TO_ROOT = "arg_cat_picker_return_to_root"

        /** Shows a category's level, or a product's details, in the place of [fragment]. */
        @JvmStatic
        fun openChildFragment(fragment: Fragment, item: RealmTakeAwayItem, addToBackStack: Boolean, returnToRoot: Boolean) {
            // A copy is made, so the current fragment's own arguments stay unchanged.
            val args = Bundle(fragment.arguments)
            // Without this, the child's parentId would still be above 0, and a new level would
            // jump straight to that product's details.
            args.remove(GadgetTransactionImpl.ARG_ITEM_ID)
            args.putParcelable(ARG_PRODUCT, item)
            args.putBoolean(ARG_RETURN_TO_ROOT, returnToRoot)
            // A category opens another level of this fragment. Any other item opens its details.
            val child = if (item.isCategory) TakeAwayMainFragment() else TakeAwayDetailsFragment.newInstance()
            child.arguments = args
            // Fragment.id is the container's view id, so the child takes the same place on screen.
            val transaction = fragment.fragmentManager!!.beginTransaction().replace(fragment.id, child)
            if (addToBackStack) transaction.addToBackStack(null)
            transaction.commit()
        }
    }
}

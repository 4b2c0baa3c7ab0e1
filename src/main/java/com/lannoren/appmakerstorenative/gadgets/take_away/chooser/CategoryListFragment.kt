/*
 * Shows a paged list of take-away categories for one gadget, either the top-level ones or the
 * children of a chosen category, and loads more pages as the user scrolls. Callers start a listing
 * with fetchCategories or fetchSubcategories. Both set the ids, clear the adapter and restart the
 * endless scroll listener before they request the first page. Each page goes through spiceManager
 * and lands in the adapter, while the progress overlay and message text show the loading, empty
 * and failed states. The views and adapter are created in onCreateView, so the public methods need
 * the view to exist before they are called.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.chooser

import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayGadgetItemsRequest
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayGadgetItemWrapper
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener

class CategoryListFragment : BaseAppFragment() {
    private lateinit var rvCategories: RecyclerView
    private lateinit var tvMessage: TextView
    private lateinit var rlProgress: RelativeLayout
    private lateinit var categoriesAdapter: CategoriesListAdapter
    private var gadgetId: Long = 0
    /**
     * fetchCategories resets this to 0 and fetchSubcategories takes it from the chosen item. It is
     * sent with gadgetId in every page request, including later pages.
     */
    private var categoryId: Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_gadget_take_away_category_chooser_list, container, false)

        rvCategories = view.findViewById<RecyclerView>(R.id.rvCategories)
        tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        rlProgress = view.findViewById<RelativeLayout>(R.id.rlProgress)

        initRecyclerView()
                
        return view
    }

    fun setLoadingEnabled(enabled: Boolean) {
        rlProgress.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    private fun initRecyclerView() {
        categoriesAdapter = CategoriesListAdapter(activity!!)
        rvCategories.adapter = categoriesAdapter
        rvCategories.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        rvCategories.layoutManager = LinearLayoutManager(activity)
        rvCategories.setOnScrollListener(mCategoriesScrollListener)
        mCategoriesScrollListener.setLayoutManager(rvCategories.layoutManager)
    }

    private val mCategoriesScrollListener = object : EndlessRecyclerViewScrollListener() {
        // Later pages take the same request path as the first page, so they use whatever gadgetId
        // and categoryId are current.
        override fun onLoadMore(page: Int, totalItemsCount: Int) {
            fetchCategoriesByPage(page)
        }
    }

    private fun initData(gadgetId: Long) {
        this.gadgetId = gadgetId
        // The adapter is cleared and the listener's page tracking is restarted together, so a new
        // listing never mixes with the old one.
        categoriesAdapter.setData(null)
        mCategoriesScrollListener.init()
    }

    fun fetchCategories(gadgetId: Long) {
        categoryId = 0
        initData(gadgetId)
        fetchCategoriesByPage(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX)
    }

    fun fetchSubcategories(item: RealmTakeAwayItem?, gadgetId: Long) {
        // If the item or its id is null, categoryId keeps its previous value and is not reset to
        // 0.
        item?.id?.let { categoryId = it }
        initData(gadgetId)
        // A parent category with its own products is listed as the first entry
        if (item != null && item.productsCount > 0) {
            val arrList = ArrayList<RealmTakeAwayItem>(1)
            arrList.add(item)
            categoriesAdapter.setData(arrList)
        }
        fetchCategoriesByPage(EndlessRecyclerViewScrollListener.STARTING_PAGE_INDEX)
    }

    fun fetchCategoriesByPage(page: Int) {
        setLoadingEnabled(true)
        spiceManager.execute(
                TakeAwayGadgetItemsRequest(gadgetId, categoryId, null, page, "categories"),
                object : RequestListener<TakeAwayGadgetItemWrapper> {
                    override fun onRequestSuccess(wrapper: TakeAwayGadgetItemWrapper?) {
                        setLoadingEnabled(false)
                        // A null wrapper only hides the progress overlay; the list, page count and
                        // message stay as they were.
                        if (wrapper != null) {
                            mCategoriesScrollListener.setTotalPagesCount(wrapper.totalPagesCount)
                            categoriesAdapter.setData(wrapper.items)

                            // The empty message comes from the adapter's count after the update,
                            // not from the size of the page alone.
                            if (categoriesAdapter.itemCount == 0) {
                                tvMessage.setText(R.string.error_no_data)
                            } else {
                                tvMessage.text = null
                            }
                        }
                    }

                    // On failure the rows already loaded and the total page count are left
                    // untouched; only the message changes.
                    override fun onRequestFailure(throwable: Throwable) {
                        setLoadingEnabled(false)
                        tvMessage.setText(R.string.error_request_error)
                    }
                })
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
        /**
         * tvCount and ivIcon are typed nullable, so code that binds them has to handle item
         * layouts without those views.
         */
        val tvCount: TextView? = itemView.findViewById(R.id.tvCount)
        val llContainer = itemView.findViewById<LinearLayout>(R.id.llContainer)
        val ivIcon: ImageView? = itemView.findViewById(R.id.ivIcon)
    }

    fun setItemLayout(layoutRes: Int) {
        categoriesAdapter.setItemLayout(layoutRes)
    }

    /**
     * Passing null is allowed and is forwarded to the adapter unchanged.
     */
    fun setOnItemClickListener(listener: ((RealmTakeAwayItem?) -> Unit)?) {
        categoriesAdapter.setListener(listener)
    }

    fun setSelectionId(itemId: Long) {
        categoriesAdapter.setSelectionId(itemId)
    }

    fun setMessage(@StringRes resId: Int) {
        tvMessage.setText(resId)
    }

}

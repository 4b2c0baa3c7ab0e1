/*
 * Feeds a RecyclerView with information items laid out as up to five row kinds in a fixed order:
 * an optional search-results count row, an optional header for the current item, the main items,
 * an optional show-more row, and the further items once revealed. Callers fill the two backing
 * lists with setData or addData and set the public fields. Every count property is derived from
 * that state, and getItemCount, getItemViewType and setItemView share the same row order to map a
 * position to a list index. Binding fills in titles, tags, counts, images and ratings, and passes
 * clicks to the optional OnItemClickListener.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.utils.Glider
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.view.RatingView

/**
 * hideQty suppresses the item count badge, and isCommentsEnabled turns on the rating row in items
 * and the rating bar in the header. With a null onItemClickListener every click is a no-op.
 */
class InformationFragmentAdapter(private val mContext: Activity,
                                 val onItemClickListener: OnItemClickListener?,
                                 val showMoreEnabled: Boolean,
                                 val hideQty: Boolean, val isCommentsEnabled: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Main results, where null counts as empty; moreData holds further results that take no rows
     * until isMoreShown is true.
     */
    private var data: MutableList<RealmInformationItem>? = null
    private var moreData: MutableList<RealmInformationItem>? = null
    /**
     * Set by the show-more button; while false, moreDataSize is 0.
     */
    var isMoreShown: Boolean = false
    /**
     * When non-null, a header row for this item follows the search-results row.
     */
    var realmInformationItem: RealmInformationItem? = null
    var isDataFiltered: Boolean = false
    /**
     * Shown by the search-results row; when it is 0 and moreData has entries, that row points to
     * nested results instead of showing a count.
     */
    var totalSearchResultsCount: Int = 0
    var ratingImageUrl: String? = null
    var isItemRated = false

    /**
     * Copies both lists into new mutable lists, so later addData calls never change the caller's
     * lists, then rebinds every row.
     */
    fun setData(data: List<RealmInformationItem>?, moreData: List<RealmInformationItem>?, filtered: Boolean) {
        isDataFiltered = filtered
        this.data = data?.toMutableList()
        this.moreData = moreData?.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Appends to the main list only; moreData and the filter flag stay as they are, and a null
     * list is started from a copy.
     */
    fun addData(data: List<RealmInformationItem>) {
        if (this.data == null) {
            this.data = data.toMutableList()
        } else {
            this.data?.addAll(data)
        }
        notifyDataSetChanged()
    }

    fun getData(): List<RealmInformationItem>? {
        return data
    }

    fun getMoreData(): List<RealmInformationItem>? {
        return moreData
    }

    /**
     * These counts are recomputed on every call, so changes to the public fields appear only after
     * a notify call such as those in setData or the show-more click.
     */
    val headerCount: Int
        get() = if (realmInformationItem == null) 0 else 1

    val searchResultsViewCount: Int
        get() = if (isDataFiltered) 1 else 0

    /**
     * The show-more row exists only in filtered mode and only when there are further results.
     */
    val moreSearchResultsViewCount: Int
        get() = if (isDataFiltered && !ListUtils.isEmpty(moreData)) 1 else 0

    val dataSize: Int
        get() = if (data == null) 0 else data!!.size

    val moreDataSize: Int
        get() = if (moreData == null || !isMoreShown) 0 else moreData!!.size

    /**
     * Binds one item row from the main list when fromData is true, otherwise from the further
     * list.
     */
    private fun setItemView(holder: ViewHolder, position: Int, fromData: Boolean) {
        // Convert the adapter position into an index of the backing list
        var index = position
        index -= headerCount + searchResultsViewCount
        if (!fromData) {
            // Further items also skip the main items and the show-more row. Example: filtered,
            // with a header, 3 main items and 2 revealed gives rows 0 search, 1 header, 2-4 main,
            // 5 show-more and 6-7 further; position 6 becomes 6 - 2 = 4, then 4 - (3 + 1) = 0, the
            // first further item.
            index -= dataSize + moreSearchResultsViewCount
        }
        val data = if (fromData) this.data else this.moreData
        val item = data!![index]
        // An item whose isValid is false is skipped, leaving the row's views as last bound.
        if (!item.isValid) {
            return
        }
        val imageUrl = item.largePhoto
        // Rows without a large photo hide the image view, so a recycled row shows no earlier
        // image.
        if (!TextUtils.isEmpty(imageUrl)) {
            holder.imageView.visibility = View.VISIBLE
            Glider.show(mContext, imageUrl, holder.imageView)
        } else {
            holder.imageView.visibility = View.GONE
        }

        holder.textViewTitle.text = item.title
        val description = item.tagsFromList
        // Tags text is hidden when null or empty.
        if (description == null || description.isEmpty()) {
            holder.textViewDescription.visibility = View.GONE
        } else {
            holder.textViewDescription.visibility = View.VISIBLE
            holder.textViewDescription.text = description
        }

        // The badge needs a positive total with hideQty off, so a total of 0 hides it.
        if (item.totalItemsCount > 0 && !hideQty) {
            holder.textViewCount.visibility = View.VISIBLE
            holder.textViewCount.text = item.totalItemsCount.toString()
        } else {
            holder.textViewCount.visibility = View.GONE
        }
        // Each bind sets a new listener capturing this row's current item.
        holder.itemView.setOnClickListener { v ->
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(item)
            }
        }
        // Ratings appear only with comments enabled and for items whose type is exactly "item",
        // and such items must have a non-null ratings list because its size is read with !!.
        if (isCommentsEnabled && "item" == item.type) {
            val averageRating = RatingBarUtils.getAverageRating(item.ratings)
            val height = mContext.resources.getDimensionPixelSize(R.dimen.info_gadget_small_rating_img_size)
            holder.ratingView.setHeight(height)
            holder.ratingView.rating = averageRating
            holder.ratingView.loadImage(ratingImageUrl)
            holder.tvRatingsCount.text = " (" + item.ratings!!.size + ")"
            holder.llRating.visibility = View.VISIBLE
        } else {
            holder.llRating.visibility = View.GONE
        }
    }

    /**
     * Checks run in row order against cumulative thresholds, so the search row comes before the
     * header. With no filter and no header, positions below dataSize are TYPE_ITEM and later ones
     * TYPE_ITEM_MORE.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < searchResultsViewCount) {
            return TYPE_SEARCH_RESULTS
        } else if (position < headerCount + searchResultsViewCount) {
            return TYPE_HEADER
        } else if (position < headerCount + searchResultsViewCount + dataSize) {
            return TYPE_ITEM
        } else if (position < headerCount + searchResultsViewCount + dataSize + moreSearchResultsViewCount) {
            return TYPE_MORE_SEARCH_RESULTS
        } else {
            return TYPE_ITEM_MORE
        }
    }

    /**
     * Both item types share one layout and ViewHolder; only the other row kinds get their own
     * layouts.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View
        if (viewType == TYPE_HEADER) {
            v = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_header, viewGroup, false)
            return HeaderViewHolder(v)
        } else if (viewType == TYPE_SEARCH_RESULTS) {
            v = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_search_results, viewGroup, false)
            return SearchResultsViewHolder(v)
        } else if (viewType == TYPE_MORE_SEARCH_RESULTS) {
            v = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_more_search_results, viewGroup, false)
            return MoreSearchResultsViewHolder(v)
        } else {
            v = LayoutInflater.from(mContext).inflate(R.layout.fragment_gadget_information_item, viewGroup, false)
            return ViewHolder(v)
        }
    }

    /**
     * Uses the view type recorded on the holder rather than recomputing it from the position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = holder.itemViewType
        if (type == TYPE_HEADER) {
            setHeaderView(holder as HeaderViewHolder)
        } else if (type == TYPE_SEARCH_RESULTS) {
            val searchHolder = holder as SearchResultsViewHolder
            searchHolder.setSearchResult()
        } else if (type == TYPE_MORE_SEARCH_RESULTS) {
            val moreHolder = holder as MoreSearchResultsViewHolder
            initMoreSearchResultsHolder(moreHolder)
        } else {
            if (type == TYPE_ITEM_MORE || type == TYPE_ITEM) {
                // True makes setItemView read data and false makes it read moreData.
                setItemView(holder as ViewHolder, position, holder.getItemViewType() == TYPE_ITEM)
            }
        }

    }

    /**
     * Once expanded, the row shows the further-results count; before that it shows only the
     * button.
     */
    private fun initMoreSearchResultsHolder(holder: MoreSearchResultsViewHolder) {
        if (isMoreShown) {
            holder.setSearchResult()
            holder.tvSearchResultsCount.visibility = View.VISIBLE
            holder.btnShowMore.visibility = View.GONE
        } else {
            holder.tvSearchResultsCount.visibility = View.GONE
            holder.btnShowMore.visibility = View.VISIBLE
            holder.btnShowMore.setOnClickListener {
                // Stops repeated taps that land before the rebind from reporting twice.
                if (!isMoreShown) {
                    // Taken before isMoreShown changes, so it is the last row of the collapsed
                    // list, which is the show-more row itself; with 6 rows it is 5. max keeps it
                    // at 0 for an empty list.
                    val position = Math.max(0, itemCount - 1)
                    isMoreShown = true
                    notifyDataSetChanged()
                    if (onItemClickListener != null) {
                        onItemClickListener.onShowMoreClick(position)
                    }
                }
            }
        }
    }

    /**
     * Sum of all row kinds; moreDataSize stays 0 until expanded.
     */
    override fun getItemCount(): Int {
        return dataSize + moreDataSize + headerCount + searchResultsViewCount + moreSearchResultsViewCount
    }

    private fun setHeaderView(headerView: HeaderViewHolder) {
        // A local copy lets the mutable property be smart-cast, and nothing is bound when it is
        // null.
        val realmInformationItem = this.realmInformationItem
        if (realmInformationItem != null) {
            headerView.setHeaderView(mContext, realmInformationItem)
            headerView.initMapButton(mContext, realmInformationItem.latitude, realmInformationItem.longitude, onItemClickListener)
            if (isCommentsEnabled) {
                // Category headers get no rating bar even with comments enabled.
                if (!realmInformationItem.isCategory) {
                    headerView.initRatingBar(mContext, realmInformationItem, ratingImageUrl, onItemClickListener, isItemRated)
                }
            }
        }
    }

    /**
     * Inner class, so it can read the adapter's count, further list and context.
     */
    inner class SearchResultsViewHolder(searchResultsView: View) : RecyclerView.ViewHolder(searchResultsView) {
        val tvSearchResultsCount: TextView

        init {
            tvSearchResultsCount = searchResultsView.findViewById(R.id.tvSearchResultsCount)
        }

        /**
         * Example: a total of 0 with 2 further results gives the nested-results message, while 0
         * with none fills the count template with "0".
         */
        internal fun setSearchResult() {
            val message: String
            if (totalSearchResultsCount == 0 && !ListUtils.isEmpty(moreData)) {
                message = mContext.getString(R.string.info_no_results_on_current_level_see_nested)
            } else {
                val template = mContext.getString(R.string.search_results_count)
                message = String.format(template, totalSearchResultsCount.toString())
            }
            tvSearchResultsCount.text = message
        }
    }

    inner class MoreSearchResultsViewHolder(moreResultsView: View) : RecyclerView.ViewHolder(moreResultsView) {
        val tvSearchResultsCount: TextView
        val btnShowMore: Button

        init {
            tvSearchResultsCount = moreResultsView.findViewById(R.id.tvSearchResultsCount)
            btnShowMore = moreResultsView.findViewById(R.id.btnShowMore)
        }

        /**
         * Counts the whole further list, and is called only once the list is expanded.
         */
        fun setSearchResult() {
            val size = if (moreData == null) 0 else moreData!!.size
            val template = mContext.getString(R.string.search_more_results_count)
            val message = String.format(template, size.toString())
            tvSearchResultsCount.text = message
        }
    }

    /**
     * Nested rather than inner: it holds only view references and serves both item row types.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewTitle: TextView = itemView.findViewById(android.R.id.text1)
        val textViewDescription: TextView = itemView.findViewById(android.R.id.text2)
        val textViewCount: TextView = itemView.findViewById(R.id.count)
        val imageView: ImageView = itemView.findViewById(R.id.image)
        val llRating: LinearLayout
        val ratingView: RatingView
        val tvRatingsCount: TextView

        init {
            llRating = itemView.findViewById(com.mobilesapp.appLandBcompany.R.id.llRating)
            ratingView = itemView.findViewById(com.mobilesapp.appLandBcompany.R.id.ratingView)
            tvRatingsCount = itemView.findViewById(com.mobilesapp.appLandBcompany.R.id.tvRatingsCount)
        }
    }

    /**
     * Only onItemClick and onShowMoreClick are called in this adapter; the listener is also passed
     * to the header's map and rating setup.
     */
    interface OnItemClickListener {
        fun onItemClick(item: RealmInformationItem)
        fun onShowMapClick()
        fun onShowMoreClick(scrollPosition: Int)
        fun onRatingClick(item: RealmInformationItem)
        fun onRateItClick(item: RealmInformationItem)
    }

    companion object {

        /**
         * View type ids only need to be distinct, and their numeric order plays no part in row
         * order.
         */
        private val TYPE_HEADER = 1
        private val TYPE_ITEM = 2
        private val TYPE_ITEM_MORE = 5
        private val TYPE_SEARCH_RESULTS = 3
        private val TYPE_MORE_SEARCH_RESULTS = 4
    }
}

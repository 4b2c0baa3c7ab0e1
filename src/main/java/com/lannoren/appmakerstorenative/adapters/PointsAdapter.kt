/*
 * Lists per-app points entries in a RecyclerView, with an optional header that sums up points
 * shared across apps. When shared points are on, the constructor reads the shared totals from the
 * user Realm once. Position 0 then becomes the header, and every later position is shifted by one
 * into the LongSparseArray passed to setData. Each item row shows its reward terms and earned
 * points, and it shows spent and available points only when points are not shared.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.support.v4.util.LongSparseArray
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.user_realm.PointDetails
import com.lannoren.appmakerstorenative.fragments.login.LoginPointsListFragment
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.utils.AppContentSettings

class PointsAdapter(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mData: LongSparseArray<LoginPointsListFragment.PointsInfo>? = null
    /**
     * Read once at construction; it decides both whether the header row exists and how much detail
     * each item row shows.
     */
    private val isSharedTAPoints = AppContentSettings.getInstance().isSharedTAPoints
    private var sharedAvailable: Int = 0
    private var sharedSpent: Int = 0
    private var sharedEarned: Int = 0

    /**
     * The three totals are copied into plain ints before use closes the Realm, so the header can
     * be bound later without an open Realm; they stay 0 if no record exists, and setData does not
     * refresh them.
     */
    init {
        if (isSharedTAPoints) {
            RealmUtils.getUserRealm().use {
                // Shared points are stored under gadget id 0
                val pointDetails = it.where<PointDetails>(PointDetails::class.java).equalTo("gadgetId", 0L).findFirst()
                if (pointDetails != null) {
                    sharedAvailable = pointDetails.available
                    sharedEarned = pointDetails.total
                    sharedSpent = pointDetails.spent
                }
            }
        }
    }

    /**
     * Number of rows placed before the items: 1 with shared points, otherwise 0; the view type and
     * the item index offset both derive from it.
     */
    private fun getHeadersCount(): Int {
        return if (isSharedTAPoints) 1 else 0
    }

    fun setData(data: LongSparseArray<LoginPointsListFragment.PointsInfo>) {
        mData = data
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < getHeadersCount()) TYPE_HEADER else TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            val headerView = LayoutInflater.from(mContext).inflate(R.layout.fragment_login_points_list_header, parent, false)
            HeaderViewHolder(headerView)
        } else {
            val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_login_points_list_item, parent, false)
            ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == TYPE_HEADER) {
            setHeaderView(holder as HeaderViewHolder, position)
        } else {
            setItemView(holder as ViewHolder, position)
        }
    }

    private fun setHeaderView(holder: HeaderViewHolder, position: Int) {
        val description = mContext.getString(R.string.total_earned_points) + ": " + sharedEarned +
                "\n" +
                mContext.getString(R.string.total_spent_points) + ": " + sharedSpent +
                "\n" +
                mContext.getString(R.string.total_available_points) + ": " + sharedAvailable
        holder.tvDescription.text = description
    }

    private fun setItemView(holder: ViewHolder, position: Int) {
        // Items are read by index, not by key, after removing the header offset: with shared
        // points on, adapter position 3 reads valueAt(2). If no data has been set, the row is left
        // unbound.
        val pointsInfo = mData?.valueAt(position - getHeadersCount()) ?: return
        holder.tvTitle.text = pointsInfo.title
        // Amount and currency are joined with no separator, so 5 and "$" give "5$".
        val rewardValue = pointsInfo.amountForPoints.toString() + pointsInfo.currency
        // The points reward and the joined value fill the placeholders of the item description
        // string.
        val commonDescription = mContext.getString(R.string.total_points_item_description, pointsInfo.pointsReward, rewardValue)
        val pointDetails = pointsInfo.pointDetails
        // An entry without point details shows 0 for each count.
        val earnedPoints = pointDetails?.total ?: 0
        val spentPoints = pointDetails?.spent ?: 0
        val availablePoints = pointDetails?.available ?: 0
        val sb = StringBuilder()
        with(sb) {
            append(commonDescription)
            append("\n")
            append(mContext.getString(R.string.earned_points_item_description))
            append(": ")
            append(earnedPoints)
            // With shared points, each item shows only earned points; spent and available totals
            // appear once, in the header.
            if (!isSharedTAPoints) {
                sb.append("\n")
                sb.append(mContext.getString(R.string.spent_points_item_description))
                sb.append(": ")
                sb.append(spentPoints)
                sb.append("\n")
                sb.append(mContext.getString(R.string.available_points_item_description))
                sb.append(": ")
                sb.append(availablePoints)
            }
        }
        holder.tvDescription.text = sb.toString()
    }

    override fun getItemCount(): Int {
        // The header row is counted even without data, so in shared mode the list shows the header
        // alone until setData is called.
        return (mData?.size() ?: 0) + getHeadersCount()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView
        val tvDescription: TextView

        init {
            tvTitle = itemView.findViewById(R.id.tvTitle)
            tvDescription = itemView.findViewById(R.id.tvDescription)
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDescription: TextView

        init {
            tvDescription = itemView.findViewById(R.id.tvDescription)
        }
    }

    companion object {
        private const val TYPE_HEADER = 1
        private const val TYPE_ITEM = 2
    }
}

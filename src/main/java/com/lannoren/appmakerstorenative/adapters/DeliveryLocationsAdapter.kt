/*
 * A RecyclerView adapter lists delivery locations, keeps the list sorted and marks with a check
 * icon the location whose id matches selectedLocation. Taps are reported through onItemClick.
 * Setting data or selectedLocation redraws every row. processActivityResult applies a location
 * returned from DeliveryLocationFragment: depending on the result code it adds the location,
 * removes it or replaces it by id, then re-sorts and redraws.
 */
package com.lannoren.appmakerstorenative.adapters

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.fragments.DeliveryLocationFragment

class DeliveryLocationsAdapter(private val mContext: Context,
                               val onItemClick: (DeliveryLocation) -> Unit) : RecyclerView.Adapter<DeliveryLocationsAdapter.ViewHolder>() {

    var data: DeliveryLocation.DeliveryLocationList? = null
        set(value) {
            // The list is sorted in place, so the caller's own list is reordered too.
            value?.sort()
            field = value

            notifyDataSetChanged()
        }
    /**
     * Must be set before rows bind. When true, bound rows show the edit icon.
     */
    var showEditIcon = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_delivery_location_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        data?.get(position)?.let { location ->
            holder.tvTitle.text = location.title
            holder.tvAddress.text = location.address
            holder.rlContainer.setOnClickListener { onItemClick.invoke(location) }
            if(showEditIcon)holder.ivEditIcon.visibility = View.VISIBLE

            // The match is by id, not by instance, so a reloaded copy of the selected location
            // still gets the check.
            if (location.id == selectedLocation?.id) {
                holder.ivCheck.visibility = View.VISIBLE
            } else {
                holder.ivCheck.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvAddress: TextView = itemView.findViewById(R.id.tvAddress)
        val rlContainer: RelativeLayout = itemView.findViewById(R.id.rlContainer)
        val ivEditIcon: ImageView = itemView.findViewById(R.id.ivEditIcon)
        val ivCheck: ImageView = itemView.findViewById(R.id.ivCheck)
    }

    var selectedLocation: DeliveryLocation? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun processActivityResult(resultCode: Int, intent: Intent?) {
        intent?.let {
            val location = it.getParcelableExtra<DeliveryLocation>(DeliveryLocationFragment.ARG_DELIVERY_LOCATION)

            // An empty list is created when none exists, so a create result has somewhere to go;
            // the setter also sorts it and redraws.
            if (this.data == null) {
                this.data = DeliveryLocation.DeliveryLocationList()
            }

            // Any other result code leaves the list unchanged, but it is still re-sorted and
            // redrawn.
            when (resultCode) {
                DeliveryLocationFragment.RESULT_CODE_CREATE -> {
                    this.data?.add(location)
                }
                DeliveryLocationFragment.RESULT_CODE_REMOVE -> {
                    this.data?.let {
                        // The iterator allows removal while looping. The break stops at the first
                        // id match, so only one entry is removed even if ids repeat.
                        val iterator = it.iterator()
                        while (iterator.hasNext()) {
                            val existingLocation = iterator.next()
                            if (existingLocation.id == location.id) {
                                iterator.remove()
                                break
                            }
                        }
                    }
                }
                DeliveryLocationFragment.RESULT_CODE_UPDATE -> {
                    // The position is -1 when data is null or no id matches, and an unknown id is
                    // then ignored rather than added.
                    val position = this.data?.indexOfFirst { it.id == location.id } ?: -1

                    if (position >= 0) {
                        this.data?.set(position, location)
                    }
                }
            }

            // Sorting again is needed because an added or replaced location can break the order.
            this.data?.sort()

            notifyDataSetChanged()
        }

    }
}

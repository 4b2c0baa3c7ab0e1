/*
 * Shows the user's delivery locations in a list that a network request loads each time the view is
 * created. Tapping a location, or pressing the create button, starts DeliveryLocationFragment for
 * a result. The adapter is created once per fragment instance and survives view recreation. It
 * receives the fetched list and is handed each activity result to process. A progress overlay
 * owned by the host activity covers only a load that starts with an empty list.
 */
package com.lannoren.appmakerstorenative.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.DeliveryLocationsAdapter
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.DeliveryLocationsRequest
import com.lannoren.appmakerstorenative.view.ActionBarUtils

class MyDeliveryLocationsFragment : BaseAppFragment(), View.OnClickListener {
    private var btnCreateLocation: Button? = null
    private var flProgressContainer: View? = null
    private var rvDeliveryLocations: RecyclerView? = null
    private var mAdapter: DeliveryLocationsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_delivery_locations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnCreateLocation = view.findViewById(R.id.btnCreateLocation)
        // The progress overlay is looked up in the host activity, not in this fragment's layout.
        flProgressContainer = activity!!.findViewById(android.R.id.progress)
        rvDeliveryLocations = view.findViewById(R.id.rvDeliveryLocations)
        btnCreateLocation?.setOnClickListener(this)

        // initRecyclerView must run first, because fetchDeliveryLocations dereferences mAdapter
        // with !!.
        initRecyclerView()
        fetchDeliveryLocations()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.my_delivery_addresses))
    }

    private fun startDeliveryLocationFragment(location: DeliveryLocation?) {
        // Request code 0 is used for every launch, and onActivityResult does not check it;
        // location is null when started from the create button.
        DeliveryLocationFragment.startInActivityForResult(this, 0, location, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is forwarded whatever its request or result code; the adapter decides what to
        // do with it.
        mAdapter?.processActivityResult(resultCode, data)
    }

    private fun initRecyclerView() {
        // The adapter is reused when the view is recreated, so the list already loaded stays
        // visible while a new fetch runs.
        if (mAdapter == null) {
            mAdapter = DeliveryLocationsAdapter(activity!!, this::startDeliveryLocationFragment)
            mAdapter?.showEditIcon = true
        }
        if (rvDeliveryLocations != null) {
            rvDeliveryLocations!!.layoutManager = LinearLayoutManager(activity)
            rvDeliveryLocations!!.isNestedScrollingEnabled = false
            rvDeliveryLocations!!.adapter = mAdapter
        }
    }

    private fun fetchDeliveryLocations() {
        // The overlay appears only when nothing is shown yet; a refresh over an existing list runs
        // without it.
        if (mAdapter!!.itemCount == 0) {
            flProgressContainer?.visibility = View.VISIBLE
        }
        spiceManager.execute(DeliveryLocationsRequest(),
                object : BaseErrorRequestListener<DeliveryLocation.DeliveryLocationList>(activity) {
                    override fun onRequestFinished(success: Boolean) {
                        super.onRequestFinished(success)
                        // Receives success or failure through its flag and hides the overlay in
                        // either case.
                        flProgressContainer?.visibility = View.GONE
                    }

                    override fun onRequestSuccess(deliveryLocations: DeliveryLocation.DeliveryLocationList?) {
                        super.onRequestSuccess(deliveryLocations)
                        mAdapter?.data = deliveryLocations
                    }
                })
    }

    override fun onClick(view: View) {
        startDeliveryLocationFragment(null)
    }

    companion object {
        fun newInstance(): MyDeliveryLocationsFragment {
            val bundle = Bundle()
            val fragment = MyDeliveryLocationsFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

}

/*
 * Shows the user's loyalty points for each shop gadget in a list. showPoints builds one row per
 * gadget keyed "take_away" in the main realm, pairing its settings with that gadget's PointDetails
 * from the user realm, and hands the rows to the adapter. It runs once from what is stored, then
 * again after the profile request succeeds, rebuilding the list from the realms.
 */
package com.lannoren.appmakerstorenative.fragments.login

import android.os.Bundle
import android.support.v4.util.LongSparseArray
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.PointsAdapter
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.LoginShowProfileRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.PointDetails
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.managers.RealmUtils

/** The user's loyalty points per shop gadget: the stored ones at once, then those of the fetched profile. */
class LoginPointsListFragment : BaseAppFragment() {
    private var mAdapter: PointsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_login_points_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAdapter = PointsAdapter(requireContext())
        val rvPoints = view.findViewById<RecyclerView>(R.id.rvPoints)
        rvPoints.layoutManager = LinearLayoutManager(activity)
        rvPoints.adapter = mAdapter
        showPoints()

        // Progress stops whether the request succeeds or fails. On failure, the stored points stay
        // shown.
        startProgress()
        spiceManager.execute(LoginShowProfileRequest(), object : RequestListener<RealmUser> {
            override fun onRequestSuccess(result: RealmUser?) {
                stopProgress(false)
                // The answer can arrive after the fragment has left its activity, and isAdded
                // keeps showPoints from running then.
                if (isAdded) showPoints()
            }

            override fun onRequestFailure(throwable: Throwable) {
                stopProgress(false)
            }
        })
    }

    private fun showPoints() {
        // Keyed by gadget id, so each gadget gets one row even if the query returned it twice.
        val data = LongSparseArray<PointsInfo>()
        // use closes the user realm when the loop ends, which is why the details are copied out
        // below.
        RealmUtils.getUserRealm().use { userRealm ->
            for (gadget in realm.where(RealmGadget::class.java).equalTo("key", "take_away").findAll()) {
                val settings = gadget.settings
                val details = userRealm.where(PointDetails::class.java).equalTo("gadgetId", gadget.id).findFirst()
                // copyFromRealm detaches the details so the adapter can read them after the user
                // realm closes. A gadget without details gets null, and missing settings give 0
                // and a null currency.
                data.put(gadget.id, PointsInfo(gadget.title, settings?.amountForPoints ?: 0.0, settings?.currency?.code,
                        settings?.pointsReward ?: 0, details?.let { userRealm.copyFromRealm(it) }))
            }
        }
        mAdapter?.setData(data)
    }

    class PointsInfo(val title: String?, val amountForPoints: Double, val currency: String?, val pointsReward: Int,
                     val pointDetails: PointDetails?)
}

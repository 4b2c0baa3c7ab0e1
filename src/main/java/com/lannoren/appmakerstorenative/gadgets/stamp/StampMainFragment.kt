/*
 * Shows one gadget's stamp card and keeps it in step with Realm. onCreateView builds the views,
 * registers an async Realm listener and then sends a network request, whose success callback does
 * nothing, so the screen is drawn only from the listener. Each non-empty result is copied out,
 * turned into counts and flags, then drives setViews and the location banner. The Google API
 * client connects in onResume and disconnects in onPause; its location fixes update the banner and
 * may start a countdown that launches StampGeoService when it ends. onDestroyView stops the timer
 * and the Realm listener.
 */
package com.lannoren.appmakerstorenative.gadgets.stamp

import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.StampItemsRequest
import com.lannoren.appmakerstorenative.data.realm.ServerCorrelation
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter
import com.lannoren.appmakerstorenative.utils.CheckInternetConnection
import com.lannoren.appmakerstorenative.utils.ListUtils
import com.lannoren.appmakerstorenative.utils.TimeUtils
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

import io.realm.RealmResults

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * The fragment is its own click, connection and location listener, so the buttons, the Google API
 * client and the location updates all call back into it.
 */
class StampMainFragment : BaseRealmGadgetFragment(), View.OnClickListener, GoogleApiClient.ConnectionCallbacks, LocationListener
{
    // Unmanaged copy of the first matching item, set in onStampsChanged; it stays null until the
    // first non-empty result, and onStampsChanged uses that null to tell a first empty load from a
    // removal.
    private var mStampItem: RealmStampItem? = null
    private var mSessionId: String? = null
    // Offset from ServerCorrelation, added to the next-stamp end time in enableTimer.
    private var mCorrelationTimeMillis: Long = 0
    // Number of issuances whose isCleared is false, from loadHistory.
    private var mCollectedStampsCount = 0
    private var mStampsQuantity = 0
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mCurrentLocation: Location? = null
    private var rvStamps: RecyclerView? = null
    private var tvTitle: TextView? = null
    private var btnAddStamp: Button? = null
    private var progressBar: NumberProgressBar? = null
    private var tvCounter: TextView? = null
    private var tvNotInRadius: TextView? = null
    private var tvDescription: CustomWebView? = null
    private var tvTimer: TextView? = null
    private var llTimer: LinearLayout? = null
    private var btnClearStamps: Button? = null
    private var mIsUnlimited: Boolean = false
    private var mStampResults: RealmResults<RealmStampItem>? = null
    // True when the item has a non-empty locations list or both latitude and longitude; hides the
    // add button and turns on the radius banner and timer.
    private var mIsGeoStamp: Boolean = false
    private var mCountDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // This id goes to StampItemsRequest and to StampCreateDialogFragment.
        mSessionId = AndroidIdDeviceParameter.generateAndroidId(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val v = inflater.inflate(R.layout.fragment_gadget_stamp_main, container, false)

        setHasOptionsMenu(true)

        // Built here, but connected only in onResume.
        mGoogleApiClient = GoogleApiClient.Builder(activity!!).addApi(LocationServices.API).addConnectionCallbacks(this).build()
        rvStamps = v.findViewById<RecyclerView>(R.id.rvStamps)
        tvTitle = v.findViewById<TextView>(R.id.tvTitle)
        tvNotInRadius = v.findViewById<TextView>(R.id.tvNotInRadius)
        progressBar = v.findViewById<NumberProgressBar>(R.id.progressBar)
        tvCounter = v.findViewById<TextView>(R.id.stamp_counter)
        tvDescription = v.findViewById<CustomWebView>(R.id.description)
        btnAddStamp = v.findViewById<Button>(R.id.button)
        btnClearStamps = v.findViewById<Button>(R.id.btnClearStamps)
        tvTimer = v.findViewById<TextView>(R.id.timer)
        llTimer = v.findViewById<LinearLayout>(R.id.linear_layout_timer)

        btnAddStamp?.setOnClickListener(this)
        btnClearStamps?.setOnClickListener(this)

        // Subgadgets are set up only on a fresh creation, not when the view is restored from saved
        // state.
        if (savedInstanceState == null)
        {
            initSubgadgets()
        }
        setDefaultTitle()

        checkIfOpenedFromNotification()

        // The listener is registered before the request starts; from then on every change to the
        // query redraws the screen.
        initChangeListener()
        fetchStampItem()

        return v
    }

    private fun checkIfOpenedFromNotification()
    {
        //If fragment was opened with notification
        val arguments = arguments
        if (arguments != null)
        {
            //Check a flag
            val openStamp = arguments.getBoolean(PARAM_OPEN_STAMP)
            if (openStamp)
            {
                //Notify user that a stamp has been added
                Toaster.showShort(activity, getString(R.string.added_) + getString(R.string._stamp))
            }
        }
    }

    private fun initChangeListener()
    {
        // findAllAsync runs the query off the UI thread; the listener fires when it first
        // completes and again on each later change.
        mStampResults = realm.where(RealmStampItem::class.java).equalTo("gadgetId", gadgetId).findAllAsync()
        mStampResults?.addChangeListener { items ->
            //Only update while the fragment is attached
            if (isAdded)
            {
                onStampsChanged(items)
            }
        }
    }

    // Example: if the item is deleted while shown, the result becomes empty while mStampItem is
    // set, so the activity finishes.
    private fun onStampsChanged(items: RealmResults<RealmStampItem>)
    {
        // An empty result after an item was shown means the stamp was removed, so the screen closes
        // instead of showing stale data; the first load can be empty before the fetch stores one.
        if (items.isEmpty())
        {
            //No stamp item left, close the screen
            if (mStampItem != null)
            {
                activity?.finish()
            }
        }
        else
        {
            // Order matters: loadStampInfo and loadHistory fill the quantity, flags and count that
            // setViews and initLocationInfo read.
            mStampItem = realm.copyFromRealm(items.first())
            mCorrelationTimeMillis = ServerCorrelation.getInMillis(realm)
            loadStampInfo()
            loadHistory()
            setViews()
            initLocationInfo()
        }
    }

    private fun initSubgadgets()
    {
        // Synchronous lookup; if no item is stored yet, subgadgets are skipped, and this is not
        // retried when one arrives later.
        val item = realm.where(RealmStampItem::class.java).equalTo("gadgetId", gadgetId).findFirst()
        if(item != null)
        {
            val realmGadgetItem = getGadgetItem(gadgetId, item.id)
            initSubgadgets(realmGadgetItem?.subGadgetIds)
        }
    }

    private fun fetchStampItem()
    {
        val request = StampItemsRequest(mSessionId, gadgetId)
        // The success callback is empty; errors are left to BaseErrorRequestListener.
        spiceManager.execute(request, object : BaseErrorRequestListener<StampResponse>(activity)
        {
            override fun onRequestSuccess(stampResponse: StampResponse?)
            {

            }

        })
    }

    private fun loadStampInfo()
    {
        mStampItem?.apply {
            mStampsQuantity = quantity
            mIsUnlimited = isUnlimited
            // && binds tighter than ||, so a stamp with latitude but no longitude counts as geo
            // only if it has locations.
            mIsGeoStamp = !ListUtils.isEmpty(locations) || latitude != null && longitude != null
        }
    }

    private fun loadHistory()
    {
        val item = realm.where(RealmStampItem::class.java).equalTo("gadgetId", gadgetId).findFirst()
        if (item != null)
        {
            // Only issuances not yet cleared count, so clearing the card resets progress without
            // losing history.
            mCollectedStampsCount = item.issuances.where().equalTo("isCleared", false).count().toInt()
        }
    }

    override fun onConnected(bundle: Bundle?)
    {
        // Get last location only if a location permission is granted
        if (ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return
        }
        // The last known location, which may be null, goes straight through onLocationChanged so
        // the banner updates before the first fresh fix.
        onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient))

        // Asks for updates every 10000 ms (8000 ms at fastest), and stops after two of them.
        val locationRequest = LocationRequest.create()
                .setInterval(10000)
                .setFastestInterval((10000 * 0.8).toLong())
                .setNumUpdates(2)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this)
    }

    private fun setViews()
    {
        if (mStampItem != null)
        {
            CheckInternetConnection.isConnected(activity)
            tvTitle?.text = mStampItem?.title

            // The grid is used only for up to ten limited stamps. Example: quantity 4 gives four
            // images; the first three use photo.original, and the fourth uses lastPhoto.original,
            // or photo.original when that is null.
            if (mStampsQuantity <= 10 && !mIsUnlimited)
            {
                val data = ArrayList<String?>(mStampsQuantity)
                val originalImageNotCleared = mStampItem!!.photo?.original
                val originalImageCleared = if(mStampItem!!.lastPhoto?.original != null) mStampItem!!.lastPhoto?.original else originalImageNotCleared
                for (i in 0 until mStampsQuantity)
                {
                    data.add(if (i + 1 == mStampsQuantity) originalImageCleared else originalImageNotCleared)
                }

                if (rvStamps != null)
                {
                    rvStamps!!.layoutManager = GridLayoutManager(activity, 2)
                    val adapter = StampDataAdapter(activity, data, mCollectedStampsCount)
                    rvStamps!!.adapter = adapter
                    rvStamps!!.isNestedScrollingEnabled = false
                }
            }

            // The text counter replaces the grid in the other cases: unlimited shows only the
            // count, limited shows count and quantity, e.g. 12 of 20.
            if (mStampsQuantity <= 10 && !mIsUnlimited)
            {
                tvCounter?.visibility = View.GONE
            }
            else
            {
                tvCounter?.visibility = View.VISIBLE

                if (mIsUnlimited)
                {
                    tvCounter?.text = mCollectedStampsCount.toString()
                }
                else
                {
                    tvCounter?.text = getString(R.string.stamp_counter, mCollectedStampsCount, mStampsQuantity)
                }
            }

            // For limited cards the bar runs from 0 to the quantity, so 3 of 8 fills three
            // eighths.
            if (mIsUnlimited)
            {
                progressBar?.visibility = View.GONE
            }
            else
            {
                progressBar?.max = mStampsQuantity
                progressBar?.progress = mCollectedStampsCount
            }

            // The add button is hidden for geo stamps and for a full card.
            if (mIsGeoStamp || allStampsAreCollected())
            {
                btnAddStamp?.visibility = View.GONE
            }
            else
            {
                btnAddStamp?.visibility = View.VISIBLE
            }

            // Clearing is offered for an unlimited card holding at least one stamp, or for a full
            // limited card.
            if (mIsUnlimited && mCollectedStampsCount > 0 || allStampsAreCollected())
            {
                btnClearStamps?.visibility = View.VISIBLE
            }
            else
            {
                btnClearStamps?.visibility = View.GONE
            }

            // A full card with an issuedMessage shows that message instead of the description; the
            // view is made visible only in the description branch.
            if (allStampsAreCollected() && mStampItem!!.issuedMessage != null)
            {
                tvDescription?.loadData(mStampItem!!.issuedMessage)
            }
            else if (mStampItem!!.description != null)
            {
                tvDescription?.visibility = View.VISIBLE
                tvDescription?.loadData(mStampItem!!.description)
            }
        }
    }

    private fun allStampsAreCollected(): Boolean
    {
        // An unlimited card is never full. With quantity 0 a limited card counts as full at once,
        // since 0 >= 0.
        return mCollectedStampsCount >= mStampsQuantity && !mIsUnlimited
    }

    override fun onLocationChanged(location: Location?)
    {
        // The location is stored even when null; the screen is refreshed only once an item is
        // loaded.
        mCurrentLocation = location
        if (mStampItem != null)
        {
            initLocationInfo()
        }
    }

    private fun initLocationInfo()
    {
        val isStampInRadius = StampUtils.isStampInRadius(mStampItem, mCurrentLocation)
        // The banner is hidden when the user is in range or the stamp has no location.
        if (isStampInRadius || !mIsGeoStamp)
        {
            tvNotInRadius?.visibility = View.GONE
        }
        else
        {
            // If no nearby location with an address is found, the banner keeps whatever state it
            // had.
            val realmStampLocation = StampUtils.getNearestLocationWithAddress(mCurrentLocation, mStampItem)

            if (realmStampLocation != null)
            {
                var message = getString(R.string.not_in_radius) + " <b>" + realmStampLocation.address + "</b><br/>"
                if (mCurrentLocation == null)
                {
                    // A null location shows the location error text instead of coordinates.
                    message += getString(R.string.form_editor_location_error)
                }
                else
                {
                    message += "Your location is: " + mCurrentLocation!!.latitude + ", " + mCurrentLocation!!.longitude
                }
                tvNotInRadius?.text = Html.fromHtml(message)
                tvNotInRadius?.visibility = View.VISIBLE
            }
        }

        // The countdown runs only for a geo stamp that is in range and not yet full.
        if (mIsGeoStamp && !allStampsAreCollected() && isStampInRadius)
        {
            enableTimer()
        }
    }

    private fun enableTimer()
    {
        if (mStampItem == null)
        {
            return
        }
        val lastUpdateMillis = mStampItem!!.lastUpdateMillis
        val intervalMillis = mStampItem!!.intervalMillis
        // Example: lastUpdateMillis 1000, intervalMillis 3600000 and correlation 500 give an end
        // time of 3601500.
        var endTime = lastUpdateMillis + intervalMillis + mCorrelationTimeMillis
        // With "days" accuracy the end time is moved back to midnight of its own day in the device
        // time zone; its milliseconds are left as they are.
        if ("days" == mStampItem!!.accuracy)
        {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = endTime
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            endTime = calendar.timeInMillis
        }

        val now = Calendar.getInstance()
        // Milliseconds on the current time are zeroed before the comparison.
        now.set(Calendar.MILLISECOND, 0)
        val nowMillis = now.timeInMillis
        Log.d("StampGeoService", "END AT: " + Date(endTime).toString() + ", NOW: " + now.time.toString() + ", intervalMillis " + intervalMillis)

        // If the end time has already passed, no timer starts and the timer row's visibility is
        // left as it was.
        if (endTime > nowMillis)
        {
            llTimer?.visibility = View.VISIBLE
            // Each location update can reach here, so any running timer is cancelled first and
            // only one counts down.
            cancelTimer()
            val millisInFuture = endTime - nowMillis
            // Counts down to the next available stamp
            mCountDownTimer = object : CountDownTimer(millisInFuture, 1000)
            {
                override fun onTick(millisUntilFinished: Long)
                {
                    setTimer(millisUntilFinished)
                }

                override fun onFinish()
                {
                    onTimerFinished()
                }
            }.start()
        }
    }

    private fun cancelTimer()
    {
        mCountDownTimer?.cancel()
    }

    internal fun onTimerFinished()
    {
        // When the countdown ends, StampGeoService is started.
        StampGeoService.start(activity)
    }

    internal fun setTimer(millisUntilFinished: Long)
    {
        val timeString = TimeUtils.convertMillisToTimerString(millisUntilFinished)
        tvTimer?.text = timeString
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?)
    {
        inflater?.inflate(R.menu.stamp_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean
    {
        when (item?.itemId)
        {
            R.id.stamp_history ->
            {
                openStampHistory()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun openStampHistory()
    {
        // The history screen replaces this one in R.id.container and is added to the back stack,
        // so Back returns here.
        fragmentManager!!.beginTransaction().replace(R.id.container, StampHistoryFragment.newInstance(gadgetId)).addToBackStack("stamp").commit()
    }

    override fun onClick(view: View)
    {
        when (view.id)
        {

            // Both buttons open the same dialog; the flag chooses between adding a stamp and
            // clearing the card.
            R.id.button -> showStampsDialog(false)
            R.id.btnClearStamps -> showStampsDialog(true)
        }

    }

    private fun showStampsDialog(clear: Boolean)
    {
        // mStampItem must be loaded here, or the !! throws.
        val fragment = StampCreateDialogFragment.newInstance(mSessionId, gadgetId, mStampItem!!.id, clear)
        fragment.show(fragmentManager!!, "stamp")
    }

    override fun onConnectionSuspended(cause: Int)
    {

    }

    override fun onResume()
    {
        super.onResume()
        // Connecting triggers onConnected, which reads the location and subscribes to updates.
        mGoogleApiClient?.connect()
    }

    private fun disconnect()
    {
        // Updates are removed before disconnecting, and only when the client is connected.
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected)
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
            mGoogleApiClient?.disconnect()
        }
    }

    override fun onPause()
    {
        super.onPause()
        // Disconnecting on pause stops location updates while the fragment is not in the
        // foreground.
        disconnect()
    }

    override fun onDestroyView()
    {
        // The timer and Realm listener are stopped here so neither calls back into views that are
        // being destroyed.
        cancelTimer()
        mStampResults?.removeAllChangeListeners()
        super.onDestroyView()
    }

    companion object
    {
        // Argument key; when it is true, checkIfOpenedFromNotification shows a stamp-added toast.
        const val PARAM_OPEN_STAMP = "open_stamp"
    }
}

/*
 * Shows the app's main list of gadgets from Realm, laid out according to the configured mobile
 * theme, with a header (logo, photo, rotating banners, loading label) and a footer (Facebook Like,
 * powered-by link). onCreateView builds the views and starts a live Realm query whose change
 * callbacks feed the adapter; heavier setup (Facebook, content updates, AdMob, user check) runs
 * 200 ms later. Each onResume starts GadgetUpdateService, whose OK result leads to location
 * permission and geofence setup when stamp or POI items exist. Logout wipes both Realms, then
 * either reloads the gadgets or swaps in LoginFragment, and onDestroyView removes the Realm
 * listeners added earlier.
 */
package com.lannoren.appmakerstorenative.fragments

import android.Manifest.permission
import android.app.Activity
import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.GadgetTransactionImpl
import com.lannoren.appmakerstorenative.GadgetUpdateService
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.SearchActivity
import com.lannoren.appmakerstorenative.ShowUserActivity
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterHongKong
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterLondon
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterMonteCarlo
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterNewYork
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListAdapterSydney
import com.lannoren.appmakerstorenative.adapters.gadget_list.GadgetListBaseAdapter
import com.lannoren.appmakerstorenative.adapters.gadget_list.OnGadgetItemClickListener
import com.lannoren.appmakerstorenative.data.entity.AppCredentials
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.EndUserExistsRequest
import com.lannoren.appmakerstorenative.data.realm.Banner
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.lannoren.appmakerstorenative.data.realm.Photo
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.SessionToken
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.fragments.login.LoginFragment
import com.lannoren.appmakerstorenative.fragments.login.PhoneConfirmFragment
import com.lannoren.appmakerstorenative.fragments.privacy_policy.PrivacyPolicyFragment
import com.lannoren.appmakerstorenative.gadgets.poi.PoiGeofencesRetainFragment
import com.lannoren.appmakerstorenative.gadgets.stamp.StampGeofencesRetainFragment
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation
import com.lannoren.appmakerstorenative.managers.AdmobInterstitialManager
import com.lannoren.appmakerstorenative.managers.BannerSwitcher
import com.lannoren.appmakerstorenative.managers.FacebookManager
import com.lannoren.appmakerstorenative.managers.RealmUtils
import com.lannoren.appmakerstorenative.utils.AppContentSettings
import com.lannoren.appmakerstorenative.utils.AppThemeUtils
import com.lannoren.appmakerstorenative.utils.IntentUtils
import com.lannoren.appmakerstorenative.utils.LocationSettingsApiResolver
import com.lannoren.appmakerstorenative.utils.PermissionUtils
import com.lannoren.appmakerstorenative.utils.PrivacyPolicyVerifier
import com.lannoren.appmakerstorenative.utils.setInverseTextColorWithShadow
import com.lannoren.appmakerstorenative.utils.setThemedIcon
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.BookingPopupView
import com.bumptech.glide.Glide
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.share.widget.LikeView
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.util.Random

/**
 * Receives item clicks from the adapter, change callbacks for the gadget query and clicks on
 * header banners; gadget clicks and gadget banners end in GadgetTransactionImpl, and link banners
 * open their URL.
 */
class GadgetListFragment : BaseAppFragment(),
        OnGadgetItemClickListener,
        RealmChangeListener<RealmResults<RealmGadget>>,
        BannerSwitcher.BannerClickListener {

    /**
     * Lives as long as the fragment; its state is saved and restored through the instance Bundle,
     * and it wraps gadget clicks so an interstitial may show before navigation.
     */
    private val admobManager = AdmobInterstitialManager()

    private lateinit var rvGadgets: RecyclerView

    /**
     * Set in onCreateView before loadGadgets, because setListData reads it to pick the adapter and
     * layout manager; "theme3" also selects a different fragment layout.
     */
    private var mobileTheme: String? = null

    private lateinit var llLoading: View
    /**
     * For "theme3" these are views inside the fragment layout; for every other theme they are
     * inflated on their own and handed to the adapter as header and footer rows.
     */
    private lateinit var headerView: View
    private lateinit var footerView: View

    private lateinit var ivLogo: ImageView
    private lateinit var ivPhoto: ImageView

    private lateinit var mGadgetTransactionImpl: GadgetTransactionImpl

    private lateinit var mImageLoader: ImageLoader

    /**
     * Nullable because it is only created in the delayed setup block, which may never run; the
     * gadget results are always assigned synchronously in loadGadgets.
     */
    private var mAppContentResults: RealmResults<RealmAppContent>? = null
    private lateinit var mGadgetResults: RealmResults<RealmGadget>

    /**
     * Null until onCreateOptionsMenu runs, so every use goes through a safe call.
     */
    private var mPrivacyMenuItem: MenuItem? = null
    private var mProfileMenuItem: MenuItem? = null

    private lateinit var bookingPopup: BookingPopupView

    private lateinit var mBannerSwitcher: BannerSwitcher

    /**
     * Limits the permission dialog to one request per fragment instance;
     * onRequestPermissionsResult calls checkPermissions again, and without this flag a denial
     * would reopen the dialog in a loop.
     */
    private var mPermissionRequested: Boolean = false
    /**
     * The location settings resolver is started at most once per fragment instance.
     */
    private var mLocationRequested: Boolean = false

    /**
     * Created only once the Facebook SDK has initialized; until then onActivityResult forwards
     * nothing to it.
     */
    private var mCallbackManager: CallbackManager? = null

    private var mPrivacyPolicyDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireActivity throws if the fragment is not attached, so this must stay in onCreate or
        // later.
        mGadgetTransactionImpl = GadgetTransactionImpl(requireActivity())
        // Without this, onCreateOptionsMenu is never called and the search view and user menu
        // items are never set up.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        ActionBarUtils.show(activity, true)

        val view: View

        val contentSettings = AppContentSettings.getInstance()
        mobileTheme = contentSettings.mobileTheme
        // The New York layout holds its own header and footer containers and colours its
        // horizontal strip instead of the list.
        if (mobileTheme == "theme3") {
            view = inflater.inflate(R.layout.fragment_gadget_list_new_york, container, false)
            view.findViewById<View>(R.id.horizont_layout).setBackgroundColor(contentSettings.mainBackgroundColor)
            headerView = view.findViewById(R.id.headerContainer)
            footerView = view.findViewById(R.id.footerContainer)
        } else {
            view = inflater.inflate(R.layout.fragment_gadget_list, container, false)
            headerView = inflater.inflate(R.layout.fragment_gadget_list_header, container, false)
            footerView = inflater.inflate(R.layout.fragment_gadget_list_footer, container, false)
            view.findViewById<View>(R.id.rvGadgets).setBackgroundColor(contentSettings.mainBackgroundColor)
        }

        rvGadgets = view.findViewById(R.id.rvGadgets)
        // A new loader per view starts with an empty link cache, so the logo and photo are loaded
        // again into the new ImageViews.
        mImageLoader = ImageLoader(this)

        ivLogo = headerView.findViewById(R.id.logo)
        ivPhoto = headerView.findViewById(R.id.photo)

        // The switcher cycles the content banners in the header's image and reports taps to
        // onBannerClick.
        mBannerSwitcher = BannerSwitcher(activity, headerView.findViewById<ImageView>(R.id.free_banner))
        mBannerSwitcher.setBannerClickListener(this)

        bookingPopup = view.findViewById(R.id.bookingPopup)

        val slidingUpPanelLayout = view.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)

        // initLoadingDialog must run before loadGadgets: setListData toggles llLoading, which is a
        // lateinit field assigned there.
        initLoadingDialog()
        loadGadgets()
        initBookingPopup(slidingUpPanelLayout)

        // The delayed block runs on this thread's looper; by then the view may be gone or the
        // Realm closed, so both are checked before any setup touches them.
        Handler().postDelayed({
            if (isAdded && !realm.isClosed) {
                adjustFacebookLike()
                initAppContentUpdates()
                adjustPoweredByAms()
                initAdmob(savedInstanceState)
                checkWhetherUserExists()
            }
        }, 200)

        return view
    }

    /**
     * State is restored before adjustAdmob so the manager starts from what was saved in
     * onSaveInstanceState.
     */
    private fun initAdmob(savedInstanceState: Bundle?) {
        admobManager.restoreState(savedInstanceState)
        admobManager.adjustAdmob(realm, requireActivity())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The returned dialog is kept so onDestroyView can dismiss it if it is still showing.
        activity?.takeIf { !it.isFinishing }?.let {
            mPrivacyPolicyDialog = PrivacyPolicyVerifier.verify(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        admobManager.saveState(outState)
    }

    private fun initAppContentUpdates() {
        // The async query fires its listener when it first completes and on each later change; the
        // listener ignores the results and rereads the AppContentSettings singleton to refresh
        // colours, logo, photo and banners.
        mAppContentResults = realm.where(RealmAppContent::class.java).findAllAsync()
        mAppContentResults?.addChangeListener { _ ->
            val contentSettings = AppContentSettings.getInstance()

            bookingPopup.setBackgroundColor(contentSettings.mainBackgroundColor)

            // The logo goes through LogoTransformation; ImageLoader skips the load when the link
            // is the same as last time.
            mImageLoader.glideLoad(contentSettings.logo, ivLogo, true)
            mImageLoader.glideLoad(contentSettings.photo, ivPhoto, false)
            mBannerSwitcher.initBanners(contentSettings.banners)
        }
    }

    private fun initLoadingDialog() {
        val contentSettings = AppContentSettings.getInstance()

        // The loading label sits in the header, so it is visible only while the list shows its
        // header.
        llLoading = headerView.findViewById(R.id.llLoading)
        AppThemeUtils.setMainRoundedDrawable(activity!!, llLoading)

        // The label colour contrasts with the main theme: black on a light theme, white on a dark
        // one.
        headerView
                .findViewById<TextView>(R.id.tvLoadingLabel)
                .setTextColor(if (contentSettings.isMainLight) Color.BLACK else Color.WHITE)
    }

    /**
     * Does nothing unless at least one gadget has the key "fblike"; the app id is facebookAppId,
     * or domainFbAppId when that is empty, and nothing is set up when both are empty.
     */
    private fun adjustFacebookLike() {
        val gadgetsWithLikeAreAbsent = realm
                .where(RealmGadget::class.java)
                .equalTo("key", "fblike")
                .count() == 0L
        if (gadgetsWithLikeAreAbsent) {
            return
        }

        val credentials = AppCredentials.getInstance()
        if (credentials != null) {
            var facebookAppId: String? = credentials.facebookAppId
            if (TextUtils.isEmpty(facebookAppId)) {
                facebookAppId = credentials.domainFbAppId
            }

            if (!TextUtils.isEmpty(facebookAppId)) {
                FacebookSdk.setApplicationId(facebookAppId)

                // The init callback can arrive after the fragment is detached, hence the isAdded
                // check before touching footer views.
                FacebookSdk.sdkInitialize(activity!!.applicationContext, object : FacebookSdk.InitializeCallback {
                    override fun onInitialized() {
                        if (!isAdded) {
                            return
                        }

                        mCallbackManager = CallbackManager.Factory.create()
                        footerView.findViewById<View>(R.id.stubFbLike).visibility = View.VISIBLE

                        val likeView = footerView.findViewById<LikeView>(R.id.likeView)
                        // Binding the LikeView to this fragment routes its results to
                        // onActivityResult, which passes them to mCallbackManager.
                        likeView.setFragment(this@GadgetListFragment)

                        val paddingPx = resources.getDimension(R.dimen.facebook_like_button_padding).toInt()
                        likeView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                        likeView.setObjectIdAndType(
                                " http://sample-portal.example/sites/page/example-id",
                                LikeView.ObjectType.DEFAULT)
                    }
                })
            }
        }
    }

    /**
     * Runs only when the app status flags the powered-by footer; the texts get the inverse colour
     * of the main theme with a shadow.
     */
    private fun adjustPoweredByAms() {
        val appStatus = RealmAppStatus.getInstance()
        if (appStatus.isPoweredByAms) {
            val tvPoweredBy = footerView.findViewById<TextView>(R.id.tvPoweredBy)
            val tvPoweredByLannoren = footerView.findViewById<TextView>(R.id.tvPoweredByLannoren)
            val ivPoweredByLogo = footerView.findViewById<ImageView>(R.id.ivPoweredByLogo)

            setInverseTextColorWithShadow(tvPoweredBy, AppContentSettings.getInstance().isMainLight)
            setInverseTextColorWithShadow(tvPoweredByLannoren, AppContentSettings.getInstance().isMainLight)

            val poweredByUri = Uri.parse(" http://sample-portal.example")

            val containsLannoRen = " http://sample-portal.example".contains("builder-platform.example")
            // When the link does not contain the platform host, the second label shows the link's
            // host with a leading space.
            if (!containsLannoRen) {
                tvPoweredByLannoren.text = " " + poweredByUri.host
            }

            val llContainerPoweredByAms = footerView.findViewById<LinearLayout>(R.id.llContainerPoweredByAms)
            llContainerPoweredByAms.setOnClickListener { v -> IntentUtils.openLink(activity, " http://sample-portal.example") }

            val statusInstance = RealmAppStatus.getInstance()
            val poweredByUrl = statusInstance.poweredByUrl

            // In that same case a non-empty poweredByUrl replaces the text label with a logo image
            // loaded by Glide.
            if (!containsLannoRen && !TextUtils.isEmpty(poweredByUrl)) {
                Glide.with(this)
                        .load(poweredByUrl)
                        .into(ivPoweredByLogo)

                tvPoweredByLannoren.visibility = View.GONE
                ivPoweredByLogo.visibility = View.VISIBLE
            }

            // The container stays hidden until its labels, click handler and logo are configured.
            llContainerPoweredByAms.visibility = View.VISIBLE
        }
    }

    /**
     * Runs from onCreateOptionsMenu and does nothing unless in-app search is enabled; the
     * SearchView uses SearchActivity's searchable info, so submitted queries go to that activity,
     * and it is installed as the action bar's custom view.
     */
    private fun initSearchView() {
        val statusInstance = RealmAppStatus.getInstance()
        if (!statusInstance.isSearchInAppAvailable) {
            return
        }

        val searchView = SearchView(activity)
        searchView.gravity = Gravity.LEFT

        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(ComponentName(activity, SearchActivity::class.java)))
        searchView.visibility = View.VISIBLE

        val txtSearch = searchView.findViewById<EditText>(R.id.search_src_text)
        txtSearch.setTextColor(Color.BLACK)
        txtSearch.setHintTextColor(Color.GRAY)

        txtSearch.background = ContextCompat.getDrawable(activity!!, R.drawable.background_searchview)
        searchView.setBackgroundColor(Color.TRANSPARENT)

        searchView.setThemedIcon(true)

        // logout hides this custom view again by disabling the custom display option.
        val bar = supportActivity.supportActionBar
        if (bar != null) {
            bar.customView = searchView
            bar.setDisplayShowCustomEnabled(true)
        }
    }

    /**
     * Every resume refreshes the user menu and starts a new gadget update.
     */
    override fun onResume() {
        super.onResume()

        checkUserMenuStatus()
        updateGadgets()
    }

    private fun updateGadgets() {
        // Results are posted through a Handler on this thread, and processUpdateResults runs only
        // for RESULT_OK.
        GadgetUpdateService.start(activity!!, UpdateServiceResultReceiver(Handler(), ::processUpdateResults))
    }

    /**
     * Only top-level (isSub false), finished gadgets, sorted by position; findAllAsync returns an
     * empty result at once, so the first setListData shows the loading label, and the listener
     * delivers the loaded list.
     */
    private fun loadGadgets() {
        mGadgetResults = realm.where(RealmGadget::class.java)
                .equalTo("isSub", false)
                .equalTo("isFinished", true)
                .sort("position")
                .findAllAsync()
        setListData(mGadgetResults)
        mGadgetResults.addChangeListener(this)
    }

    private fun initBookingPopup(slidingUpPanelLayout: SlidingUpPanelLayout) {
        // A synchronous query; when several settings have bannerIsOnMain, one is picked at random,
        // e.g. 3 matches gives nextInt(3), an index from 0 to 2. With no match the popup is never
        // initialized.
        val gadgetSettingsRealms = realm.where(GadgetSettings::class.java).equalTo("bannerIsOnMain", true).findAll()
        if (!gadgetSettingsRealms.isEmpty()) {
            val random = Random()
            val randomIndex = random.nextInt(gadgetSettingsRealms.size)
            val gadgetSettings = gadgetSettingsRealms[randomIndex]

            bookingPopup.init(slidingUpPanelLayout, true)
            bookingPopup.setFromSettings(gadgetSettings!!)
        }
    }

    override fun onChange(gadgets: RealmResults<RealmGadget>) {
        setListData(gadgets)
    }

    /**
     * The adapter is built only on the first call; later calls do not pass the new list and only
     * call notifyDataSetChanged on that adapter.
     */
    private fun setListData(gadgets: List<RealmGadget>) {
        // An empty list shows the loading label, which also covers the moment before the async
        // query completes.
        llLoading.visibility = if (gadgets.isEmpty()) View.VISIBLE else View.GONE
        if (rvGadgets.adapter != null) {
            rvGadgets.adapter.notifyDataSetChanged()
            return
        }

        rvGadgets.itemAnimator = DefaultItemAnimator()
        rvGadgets.isNestedScrollingEnabled = false

        val adapter: GadgetListBaseAdapter

        when (mobileTheme) {
            "theme1" -> {
                adapter = GadgetListAdapterSydney(activity)
                rvGadgets.layoutManager = LinearLayoutManager(activity)
            }
            "theme2" -> {
                val carloAdapter = GadgetListAdapterMonteCarlo(activity)
                adapter = carloAdapter

                // Two columns; for example, with an itemCount of 6, positions 0 and 5 get span 2
                // and positions 1 to 4 fill two rows of two cells.
                val layoutManager = GridLayoutManager(activity, 2)
                layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Header and footer take the whole row
                    override fun getSpanSize(position: Int): Int {
                        return if (position == 0 || position == carloAdapter.itemCount - 1) 2 else 1
                    }
                }
                rvGadgets.layoutManager = layoutManager
            }
            "theme3" -> {
                adapter = GadgetListAdapterNewYork(activity)
                // Horizontal list; its header and footer are already in the layout, so they are
                // not set on the adapter below.
                rvGadgets.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            }
            "hong_kong" -> {
                adapter = GadgetListAdapterHongKong(activity)
                rvGadgets.layoutManager = LinearLayoutManager(activity)
            }
            else -> {
                adapter = GadgetListAdapterLondon(activity)
                rvGadgets.layoutManager = LinearLayoutManager(activity)
            }
        }
        adapter.setOnGadgetItemClickListener(this)

        if (mobileTheme != "theme3") {
            adapter.setHeaderView(headerView)
            adapter.setFooterView(footerView)
        }

        adapter.setData(gadgets)
        rvGadgets.adapter = adapter
    }

    /**
     * The menu items are looked up before checkUserMenuStatus so it can show the profile item for
     * a signed-in user.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.menu_gadget_list, menu)
        mProfileMenuItem = menu?.findItem(R.id.menu_item_profile)
        mPrivacyMenuItem = menu?.findItem(R.id.menu_item_info)
        checkUserMenuStatus()

        initSearchView()
    }

    /**
     * Only switches to the signed-in menu; switching back happens in logout.
     */
    private fun checkUserMenuStatus() {
        if (UserToken.isAuthorized()) {
            setUserMenuVisible(true)
        }
    }

    /**
     * Returns true for every item, including ones this fragment does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.menu_item_info -> {
                PrivacyPolicyFragment.showStartDialog(activity!!)
            }
            R.id.menu_item_share -> {
                share()
            }
            R.id.menu_item_profile -> {
                viewProfile()
            }
        }

        return true
    }

    /**
     * Without a token the user activity opens at login, otherwise at the profile; both are started
     * from this fragment so their results reach onActivityResult.
     */
    private fun viewProfile() {
        if (!UserToken.isAuthorized()) {
            ShowUserActivity.startWithLogin(this)
        } else {
            ShowUserActivity.startShowProfile(this)
        }
    }

    /**
     * Custom sharing text replaces the default and gets a trailing space so it stays apart from
     * SHARE_ADDRESS; the store address is completed with this app's package name.
     */
    private fun share() {
        var shareText = SHARE_TEXT
        val statusInstance = RealmAppStatus.getInstance()
        val customShareText = statusInstance?.sharingText
        if (!TextUtils.isEmpty(customShareText)) {
            shareText = "$customShareText "
        }

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText + SHARE_ADDRESS + activity!!.packageName)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)))
    }

    /**
     * Only for a signed-in user: a false answer logs out, a null answer opens phone confirmation,
     * and a failed request is ignored.
     */
    private fun checkWhetherUserExists() {
        if (UserToken.isAuthorized()) {
            spiceManager.execute(EndUserExistsRequest(), object : RequestListener<Boolean> {
                override fun onRequestSuccess(isExisting: Boolean?) {
                    isExisting?.let {
                        if (!it) {
                            logout()
                        }
                    } ?: PhoneConfirmFragment.startInActivityForResult(this@GadgetListFragment)
                }

                override fun onRequestFailure(throwable: Throwable) {}
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, dataIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, dataIntent)
        // Logs out when phone confirmation is cancelled or the profile screen reports a logout.
        if (requestCode == PhoneConfirmFragment.REQUEST_CODE && resultCode == Activity.RESULT_CANCELED ||
                requestCode == ShowUserActivity.REQUEST_PROFILE && resultCode == ShowUserActivity.RESULT_LOGOUT) {
            logout()
        }

        // Forwarded for every request code, so LikeView results reach the Facebook SDK once it is
        // initialized.
        mCallbackManager?.onActivityResult(requestCode, resultCode, dataIntent)
    }

    /**
     * After the dialog closes, a grant leads on to geofence setup, while a denial stops here
     * because mPermissionRequested is already set.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        checkPermissions()
    }

    /**
     * Clears tokens, cart and Facebook login, wipes both Realms and the user, and stops the update
     * service before deciding how to continue.
     */
    private fun logout() {
        val bar = supportActivity.supportActionBar
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(false)
        }

        UserToken.setStaticToken(null)
        SessionToken.clearStaticToken()

        RealmCart.clear()

        FacebookManager.logout(activity!!.applicationContext)

        // Read before the wipe below, which leaves only the default status.
        val statusInstance = RealmAppStatus.getInstance()
        realm.executeTransaction { it.deleteAll() }
        RealmUtils.getUserRealm().use { userRealm -> userRealm.executeTransaction { it.deleteAll() } }
        RealmUser.clear()
        // An update still running would go on from its status read before the wipe, and take no second start.
        GadgetUpdateService.stop(activity!!)

        // Without a status or without protection the gadgets are reloaded in place and the
        // signed-out menu is shown; a protected app instead replaces this fragment with
        // LoginFragment, which is given this class name.
        if (statusInstance == null || !statusInstance.isProtection) {
            updateGadgets()
            setUserMenuVisible(false)
        } else {
            val fragment = LoginFragment.newInstance(GadgetListFragment::class.java.canonicalName, null)

            fragmentManager!!
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit()
        }
    }

    /**
     * The profile and privacy items are never visible together.
     */
    private fun setUserMenuVisible(visible: Boolean) {
        mProfileMenuItem?.isVisible = visible
        mPrivacyMenuItem?.isVisible = !visible
    }

    /**
     * The gadget is checked inside the unit because the ad may run first, and the Realm object can
     * be invalidated meanwhile, for example by the deleteAll in logout.
     */
    override fun onGadgetClicked(gadget: RealmGadget?) {
        admobManager.showAdAndExecuteUnit {
            if (gadget != null && gadget.isValid) {
                mGadgetTransactionImpl.onNewGadgetSelected(gadget.key, gadget.id)
            }
        }
    }

    /**
     * A null or "url" type opens the banner's URL when it is set; other types need a positive
     * gadgetId and a non-empty gadgetKey, and a positive itemId opens that item, flagged when the
     * type is "item", otherwise the gadget itself.
     */
    override fun onBannerClick(banner: Banner) {
        if (banner.type == null || "url" == banner.type) {
            val url = banner.url
            if (!TextUtils.isEmpty(url)) {
                IntentUtils.openLink(activity, url)
            }
        } else if (banner.gadgetId > 0 && !TextUtils.isEmpty(banner.gadgetKey)) {
            if (banner.itemId > 0) {
                mGadgetTransactionImpl.openGadget(banner.gadgetKey, banner.gadgetId, banner.itemId, "item" == banner.type)
            } else {
                mGadgetTransactionImpl.onNewGadgetSelected(banner.gadgetKey, banner.gadgetId)
            }
        }
    }

    /**
     * The update result can arrive after the fragment is detached, so nothing is queried unless it
     * is still added; permissions are needed only when stamp or POI items exist.
     */
    private fun processUpdateResults() {
        if (isAdded) {
            val isStampsExists = realm.where(RealmStampItem::class.java).count() > 0
            val isPoisExists = realm.where(RealmPoiItem::class.java).count() > 0
            if (isStampsExists || isPoisExists) {
                checkPermissions()
            }
        }
    }

    /**
     * Both fine and coarse location must be granted before geofences are set up; request code 0 is
     * not checked in onRequestPermissionsResult.
     */
    private fun checkPermissions() {
        if (!PermissionUtils.hasPermission(activity, permission.ACCESS_FINE_LOCATION) || !PermissionUtils.hasPermission(activity, permission.ACCESS_COARSE_LOCATION)) {
            if (!mPermissionRequested) {
                mPermissionRequested = true
                requestPermissions(arrayOf(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION), 0)
            }
        } else {
            initGeofenceComponents()
        }
    }

    /**
     * Each retain fragment is added once, found again by its tag; commitAllowingStateLoss lets
     * this run from a result callback after state was saved, and the location resolver still runs
     * once even without a fragment manager.
     */
    private fun initGeofenceComponents() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            if (fragmentManager.findFragmentByTag("PoiGeofencesFragment") == null) {
                fragmentManager
                        .beginTransaction()
                        .add(PoiGeofencesRetainFragment(), "PoiGeofencesFragment")
                        .commitAllowingStateLoss()
            }

            if (fragmentManager.findFragmentByTag("StampGeofencesFragment") == null) {
                fragmentManager
                        .beginTransaction()
                        .add(StampGeofencesRetainFragment(), "StampGeofencesFragment")
                        .commitAllowingStateLoss()
            }
        }

        if (!mLocationRequested) {
            mLocationRequested = true
            LocationSettingsApiResolver(activity).connectAndResolve(null)
        }
    }

    /**
     * Removing the listeners stops Realm callbacks from touching views that are being destroyed;
     * mAppContentResults is null if the delayed block never ran.
     */
    override fun onDestroyView() {
        mAppContentResults?.removeAllChangeListeners()
        mGadgetResults.removeAllChangeListeners()

        bookingPopup.destroy()
        mBannerSwitcher.destroy()

        dismissPrivacyDialog()

        super.onDestroyView()
    }

    private fun dismissPrivacyDialog() {
        mPrivacyPolicyDialog?.takeIf { it.isShowing }?.dismiss()
    }

    /**
     * Remembers, per ImageView id, the last link loaded, so an unchanged link is not loaded again
     * and glideLoad returns false; a null photo, view or original link also returns false without
     * changing visibility.
     */
    private class ImageLoader(private val fragment: Fragment) {
        val linksMap = mutableMapOf<Int, String>()

        fun glideLoad(image: Photo?, view: ImageView?, logo: Boolean): Boolean {
            if (image == null || view == null) {
                return false
            }

            val link = image.original

            link?.let {
                if (it != linksMap[view.id]) {
                    linksMap[view.id] = it
                    view.visibility = View.VISIBLE
                    if (logo) {
                        // Logos are decoded as bitmaps so LogoTransformation can be applied; other
                        // images load as they are.
                        Glide.with(fragment).load(it).asBitmap().transform(LogoTransformation(view.context)).into(view)
                    } else {
                        Glide.with(fragment).load(it).into(view)
                    }

                    return true
                }
            }

            return false
        }
    }

    /**
     * Runs the given function only for RESULT_OK; any other result code is ignored.
     */
    private class UpdateServiceResultReceiver(handler: Handler, val resultUnit: () -> Unit) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            super.onReceiveResult(resultCode, resultData)
            if (resultCode == Activity.RESULT_OK) resultUnit()
        }
    }

    companion object {
        /**
         * The package name of the running app is appended to this prefix when sharing.
         */
        const val SHARE_ADDRESS = "https://play.google.com/store/apps/details?id="
        const val SHARE_TEXT = "Check out this cool app! "

        const val TAG = "GadgetList"

        fun newInstance(): GadgetListFragment {
            return GadgetListFragment()
        }
    }
}

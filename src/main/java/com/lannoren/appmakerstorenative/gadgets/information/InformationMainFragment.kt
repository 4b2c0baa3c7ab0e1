/*
 * Shows the items of one category of a gadget, taken from a paginated network provider or a Realm
 * provider depending on the gadget settings. onCreate reads the settings and builds the provider.
 * onViewCreated registers callbacks and a debounced search stream, then either fetches the missing
 * header item or builds the adapter and loads. The provider reports back through setAdapterData,
 * addAdapterData, updateGadgetInfo and startLoading, and setAdapterData may move into a single
 * returned category by changing parentId and reloading. Nearly every method reads the shared
 * infoItem, parentId and dataProvider, and menu visibility is recomputed whenever the category
 * changes.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.request.InformationDataRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.BaseDataProvider
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.DataProviderCallbacks
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.NetworkDataProvider
import com.lannoren.appmakerstorenative.gadgets.information.dataProvider.RealmDataProvider
import com.lannoren.appmakerstorenative.managers.LocationChecker
import com.lannoren.appmakerstorenative.utils.EndlessRecyclerViewScrollListener
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.SnapTopLinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_gadget_information.*

import org.jetbrains.anko.AnkoLogger

class InformationMainFragment : BaseRealmGadgetFragment(), InformationFragmentAdapter.OnItemClickListener, DataProviderCallbacks, AnkoLogger {

    /**
     * Created once in initData and kept in a field, so a recreated view reuses it instead of
     * reloading paginated data.
     */
    private var adapter: InformationFragmentAdapter? = null
    /**
     * Stays null unless pagination is on and the screen shows a category.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Assigned in onCreate, so any use before onCreate throws.
     */
    private lateinit var dataProvider: BaseDataProvider

    /**
     * These flags are copied from gadgetSettings in readGadgetSettings and stay false when there
     * are no settings.
     */
    private var isFilterActive = false
    private var isLocationFilter = false
    private var isCommentsEnabled = false
    private var hideQty = false
    private var isPagination = false

    private var showMoreEnabled = false

    /**
     * Created in onViewCreated and disposed in onDestroyView, so each view has one live search
     * subscription.
     */
    private var searchDisposable: Disposable? = null

    /**
     * Receives every query change; loadData runs only after the debounce in initSearchDisposable.
     */
    private val searchSubject = PublishSubject.create<String>()

    private var locationChecker: LocationChecker? = null

    private val onQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String?): Boolean {
            if (newText != null) {
                // The provider's filter string is updated at once, while the reload waits for the
                // debounced subject.
                dataProvider.setFilterString(newText)
                searchSubject.onNext(newText)
            }

            return true
        }

        // Returning false leaves submit to the SearchView's default handling, because loading is
        // driven by text changes.
        override fun onQueryTextSubmit(query: String): Boolean {
            return false
        }
    }

    /**
     * Kept so initMenu can be rerun after the category changes in setAdapterData.
     */
    private var menu: Menu? = null

    /**
     * Recomputed by initMapMenu and passed to RouteActivity by showOnMap.
     */
    private var itemsWithCoordinates: List<RealmInformationItem>? = null

    private var routeMenuItem: MenuItem? = null

    /**
     * The header item for the current level; null means the root level, which isInCategory treats
     * as a category.
     */
    private var infoItem: RealmInformationItem? = null

    companion object {

        private const val REQUEST_CODE_TAGS = 100

        val ARG_HEADER_ITEM = "arg_header_item"

        /**
         * When item is null and itemId is above 0, onViewCreated fetches the header item before
         * showing data.
         */
        fun newInstance(itemId: Long, gadgetId: Long, item: RealmInformationItem?): InformationMainFragment {
            val args = Bundle()
            args.putLong(BaseRealmGadgetFragment.ARG_PARAM_ID, itemId)
            args.putLong(BaseRealmGadgetFragment.ARG_GADGET_ID, gadgetId)
            args.putParcelable(ARG_HEADER_ITEM, item)

            val fragment = InformationMainFragment()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before the provider is chosen, since isPagination decides which provider is
        // built.
        readGadgetSettings()

        infoItem = arguments?.getParcelable(ARG_HEADER_ITEM)

        dataProvider = if (isPagination) {
            NetworkDataProvider(activity, spiceManager, gadgetId, this, isLocationFilter, showMoreEnabled)
        } else {
            RealmDataProvider(realm, gadgetId, this, isLocationFilter, showMoreEnabled)
        }

        // Runs after infoItem is read because isInCategory depends on it.
        initScrollListener()

        dataProvider.setCategoryId(parentId)
    }

    private fun readGadgetSettings() {
        gadgetSettings?.let {
            isFilterActive = it.isFilterActive
            isLocationFilter = it.isLocationFilter
            isCommentsEnabled = it.isCommentsEnabled
            showMoreEnabled = it.isShowMore
            hideQty = it.isHideQty
            isPagination = it.isPagination
        }
    }

    private fun initSearchDisposable() {
        searchDisposable = searchSubject.debounce(800, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    loadData()
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The provider is built in onCreate, so this fragment is registered again for each new
        // view.
        dataProvider.setCallbacks(this)

        initSearchDisposable()

        // parentId 0 is the root and needs no header item; a nested level without one fetches it
        // first.
        if (parentId > 0 && infoItem == null) {
            fetchCurrentItem()
        } else {
            initData()
        }
    }

    private fun fetchCurrentItem() {
        startProgress()

        val request = InformationDataRequest(gadgetId, parentId)
        spiceManager.execute(request, object : BaseErrorRequestListener<RealmInformationItem>(activity) {
            override fun onRequestFinished(success: Boolean) {
                // Progress stops in onRequestFinished, on both success and failure.
                super.onRequestFinished(success)
                stopProgress(false)
            }

            override fun onRequestSuccess(result: RealmInformationItem?) {
                super.onRequestSuccess(result)

                // The result is ignored when the fragment is no longer attached.
                if (isAdded) {
                    infoItem = result
                    initData()
                }
            }
        })
    }

    private fun initData() {
        val isAdapterNew = adapter == null
        if (isAdapterNew) {
            adapter = InformationFragmentAdapter(activity!!, this, showMoreEnabled, hideQty, isCommentsEnabled).also {
                it.ratingImageUrl = RatingBarUtils.getImageUrl(realm, gadgetId)
                // The rating image and the rated state are read only when the adapter is first
                // built.
                it.isItemRated = RatingBarUtils.isItemRated(realm, parentId)
            }
        }

        adapter?.realmInformationItem = infoItem

        recyclerView.adapter = adapter
        recyclerView.layoutManager = SnapTopLinearLayoutManager(activity)

        if (isPagination) {
            // The endless listener needs the layout manager to work out the scroll position.
            scrollListener?.layoutManager = recyclerView.layoutManager
            recyclerView.setOnScrollListener(scrollListener)
        }

        initSubgadgets()

        // with pagination, data is loaded only for a newly created adapter
        if (isAdapterNew || !isPagination) {
            // The first time a location-filtered category is shown, paginated or at root level,
            // loading waits for a location fix from initLocationChecker. For example, a
            // non-paginated nested category has isRootLevel false, so it loads at once.
            if (isLocationFilter && locationChecker == null && isInCategory() && (isPagination || isRootLevel)) {
                initLocationChecker()
            } else {
                loadData()
            }
        }
    }

    override fun updateGadgetInfo(gadget: RealmGadget) {
        adapter?.let {
            // Header rows are whatever is neither data nor "more" data, e.g. itemCount 23,
            // dataSize 20, moreDataSize 0 gives 3.
            scrollListener?.headersCount = it.itemCount - it.dataSize - it.moreDataSize
            scrollListener?.setTotalPagesCount(gadget.totalPagesCount)
            // With pagination the total comes from the gadget; updateAdapterData sets it only
            // without pagination.
            it.totalSearchResultsCount = gadget.totalItemsCount
        }
    }

    private fun initScrollListener() {
        if (isPagination && isInCategory()) {
            scrollListener = object : EndlessRecyclerViewScrollListener() {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    dataProvider.load(page)
                }
            }
        }
    }

    private fun isInCategory(): Boolean {
        // An article header is not a category, so loadData and the scroll listener do nothing for
        // it.
        return infoItem == null || infoItem?.isCategory == true
    }

    private fun initLocationChecker() {
        locationChecker = LocationChecker(activity!!).also {
            it.connect(false, false)
        }

        locationChecker?.setCallback(object : LocationChecker.LocationCheckerCallback {
            // The list loads after a location fix and also after an error, so a missing location
            // never blocks it.
            override fun onLocationChanged(location: Location) {
                dataProvider.onLocationReady(location)
                loadData()
            }

            override fun onError() {
                loadData()
            }

            override fun onAddressReceived(address: Address?) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        this@InformationMainFragment.menu = menu

        // Inflation and setup are skipped when the fragment is detached, but the menu reference is
        // still kept.
        if (isAdded) {
            inflater?.inflate(R.menu.information_menu, menu)
            initMenu()
        }
    }

    private fun initMenu() {
        val menu = this.menu
        if (isAdded && menu != null) {
            dataProvider.initMenu(menu)
            initSearchMenu(menu)
            initArticleMenu(menu)

            routeMenuItem = menu.findItem(R.id.route)

            initMapMenu()
        }
    }

    private fun initMapMenu() {
        if (isPagination && routeMenuItem != null) {
            // Only items with both latitude and longitude count; with no adapter or data the route
            // item is hidden.
            itemsWithCoordinates = adapter?.getData()?.filter { it.latitude != null && it.longitude != null }
            val hasItemsWithCoordinates = itemsWithCoordinates?.isNotEmpty() ?: false
            routeMenuItem?.isVisible = hasItemsWithCoordinates
        }
    }

    private fun initSearchMenu(menu: Menu) {
        val searchItem = menu.findItem(R.id.search)
        if (isFilterActive && isInCategory()) {
            val searchView = searchItem?.actionView as SearchView
            searchView.queryHint = getString(R.string.information_menu_search)
            // The listener is attached after the saved query is restored, so restoring it does not
            // push into searchSubject and reload.
            searchView.post {
                searchView.setQuery(dataProvider.filterString, true)
                searchView.setOnQueryTextListener(onQueryTextListener)
            }
        } else {
            searchItem?.isVisible = false
        }
    }

    private fun initArticleMenu(menu: Menu) {
        val localInfoItem = infoItem
        if (localInfoItem != null && RealmUser.isUserTeamMember()) {
            // Adding needs a category with team adding; otherwise team editing shows the edit
            // item, even on a category without adding.
            if (localInfoItem.isCategory && localInfoItem.isTeamAdding) {
                menu.findItem(R.id.menu_item_add_article)?.isVisible = true
            } else if (localInfoItem.isTeamEditing) {
                menu.findItem(R.id.menu_item_edit_article)?.isVisible = true
            }
        }
    }

    private fun initSubgadgets() {
        // A header item supplies the subgadgets and title; with none, the root subgadgets and
        // default title are used.
        infoItem?.let {
            initSubgadgets(it.subGadgetIds)
            ActionBarUtils.setTitle(activity, it.title)
        } ?: initRootSubgadgets().also {
            setDefaultTitle()
        }
    }

    override fun addAdapterData(data: List<RealmInformationItem>) {
        adapter?.addData(data)
        // Route visibility depends on the items loaded so far, so it is rechecked after each page.
        initMapMenu()
    }

    override fun setAdapterData(data: List<RealmInformationItem>?) {
        adapter?.let {
            // Without search text or checked tags, a result of exactly one item that is a
            // category, or any item for a non-team member, is opened in place instead of shown as
            // a one-row list. For example, parentId 5 returning only category 8 makes 8 the header
            // and reloads its contents. The id check stops a loop when the single item is the
            // current one.
            val hasFilter = dataProvider.hasSearchQuery() || dataProvider.hasCheckedTags()

            if (data != null && !hasFilter && data.size == 1) {
                val item = data.first()
                val userTeamMember = RealmUser.isUserTeamMember()
                if (item.isCategory || !userTeamMember) {
                    if (item.id != parentId) {
                        // Managed objects are copied out of Realm so the header stays usable apart
                        // from the Realm.
                        infoItem = if (item.isManaged) realm.copyFromRealm(item) else item
                        parentId = item.id

                        dataProvider.setCategoryId(item.id)
                        initMenu()

                        adapter?.realmInformationItem = infoItem
                        adapter?.notifyDataSetChanged()

                        initSubgadgets()

                        loadData()

                        initMapMenu()

                        // The reload started above will call setAdapterData again, so the current
                        // data is not shown.
                        return
                    }
                }
            }

            updateAdapterData(data)

            initMapMenu()
        }
    }

    private fun loadData() {
        // Only categories have children to load.
        if (isInCategory()) {
            dataProvider.load()
        }
    }

    private fun updateAdapterData(data: List<RealmInformationItem>?) {
        val hasSearchQuery = dataProvider.hasSearchQuery()
        // While searching with "show more", hits inside the current category go to the main list
        // and the rest to "more". With parentId 5, a category whose parentId is 5 or an article
        // whose categoryId is 5 is main, and an article in category 9 is more.
        if (hasSearchQuery && showMoreEnabled) {
            val mainData = ArrayList<RealmInformationItem>()
            val moreData = ArrayList<RealmInformationItem>()

            data?.forEach {
                val isChildCategory = it.isCategory && it.parentId == parentId
                val isArticleInCategory = !it.isCategory && it.categoryId == parentId
                val isMoreData = !(isChildCategory || isArticleInCategory)
                if (isMoreData) {
                    moreData.add(it)
                } else {
                    mainData.add(it)
                }
            }

            if (!isPagination) {
                adapter?.totalSearchResultsCount = mainData.size
            }
            adapter?.setData(mainData, moreData, hasSearchQuery)
        } else {
            if (!isPagination) {
                adapter?.totalSearchResultsCount = data?.size ?: 0
            }
            adapter?.setData(data, null, hasSearchQuery)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val itemId = item?.itemId
        when {
            itemId == R.id.route -> showOnMap()
            itemId == R.id.filter -> showFilterDialog()
            itemId == R.id.menu_item_add_article ||
            itemId == R.id.menu_item_edit_article
                    -> createOrEditArticle()
        }

        // The selection is handled above, and the result always comes from the superclass.
        return super.onOptionsItemSelected(item)
    }

    private fun createOrEditArticle() {
        infoItem?.let {
            openChildFragment(CreateItemFragment.newInstance(gadgetId, it), true)
        }
    }

    private fun showFilterDialog() {
        // No dialog is shown while the provider has no tag list.
        dataProvider.tagsList?.let {
            InformationDialogTagsFragment.newInstance(it, dataProvider.selectedOrCondition).apply {
                // The target fragment makes the dialog's result arrive in onActivityResult under
                // REQUEST_CODE_TAGS.
                setTargetFragment(this@InformationMainFragment, REQUEST_CODE_TAGS)
                show(this@InformationMainFragment.fragmentManager, InformationDialogTagsFragment::class.java.canonicalName)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_TAGS && resultCode == Activity.RESULT_OK && data != null) {
            updateTags(data)
        }
    }

    private fun updateTags(data: Intent) {
        // A missing condition extra defaults to true.
        dataProvider.selectedOrCondition = data.getBooleanExtra("arg_selected_or_condition", true)
        dataProvider.tagsList = data.getParcelableArrayListExtra("arg_array_list_tags")
        loadData()
    }

    override fun onItemClick(item: RealmInformationItem) {
        // A managed item that is no longer valid is ignored.
        if (item.isManaged && !item.isValid) {
            return
        }

        val itemCopy = if (item.isManaged) realm.copyFromRealm(item) else item
        if (!itemCopy.isCategory && infoItem != null) {
            // An article inherits the edit permission of the category it is opened from.
            itemCopy.isTeamEditing = infoItem!!.isTeamEditing
        }
        // The copy is passed as the header, so the new fragment skips fetchCurrentItem.
        openChildFragment(Companion.newInstance(itemCopy.id, gadgetId, itemCopy), true)
    }

    override fun onRatingClick(item: RealmInformationItem) {
        // Ratings exist only for articles, so category clicks are ignored.
        if (!item.isCategory) {
            openChildFragment(InfoRatingsListFragment.newInstance(gadgetId, item), true)
        }
    }

    private fun showOnMap() {
        // Without a category header the route screen gets id 0 and no adding permission.
        var id = 0L
        var isTeamAdding = false

        infoItem?.let {
            if (it.isCategory) {
                id = it.id
                isTeamAdding = it.isTeamAdding && RealmUser.isUserTeamMember()
            }
        }

        RouteActivity.start(activity!!, gadgetId, isPagination, id, isTeamAdding, itemsList = itemsWithCoordinates)
    }

    override fun onRateItClick(item: RealmInformationItem) {
        // The whole list is redrawn after rating, since the rated item's position is not tracked.
        RateItDialog.show(this, item) { adapter?.notifyDataSetChanged() }
    }

    override fun onShowMapClick() {
        RouteActivity.start(activity!!, gadgetId, isPagination, infoItem = infoItem)
    }

    override fun onShowMoreClick(scrollPosition: Int) {
        recyclerView.smoothScrollToPosition(scrollPosition)
    }

    override fun startLoading(start: Boolean) {
        rlProgress?.visibility = if (start) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        // Disposing first stops a pending debounced search from calling loadData on the provider
        // being destroyed.
        searchDisposable?.dispose()
        dataProvider.destroy()
        locationChecker?.disconnect()
        super.onDestroyView()
    }
}

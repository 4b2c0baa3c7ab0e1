/*
 * Shows the Realm items of one gadget in a RecyclerView, querying asynchronously by gadgetId and
 * optionally by a case-insensitive search on one field. When exactly one item matches and no
 * search is active, the fragment skips the list and opens that item's child fragment directly.
 * Otherwise an adapter is bound to the live results, and a change listener refreshes it. Typing in
 * the search box rebuilds the results. Tapping an item opens the subclass's child fragment with
 * the parent id and gadget id added to its arguments.
 */
package com.lannoren.appmakerstorenative.gadgets

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmItem
import com.lannoren.appmakerstorenative.data.gadget_item.RealmListItem

import io.realm.Case
import io.realm.RealmChangeListener
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults

/**
 * Subclasses supply the Realm class and child fragment. They may also override the search field,
 * layout manager, decoration, adapter and the one-item shortcut.
 */
abstract class BaseRealmGadgetListFragment<T> : BaseRealmGadgetFragment(),
        BaseRealmAdapter.OnItemClickListener<T>,
        RealmChangeListener<RealmResults<T>> where T : RealmObject, T : RealmItem, T : RealmListItem {

  protected lateinit var recyclerView: RecyclerView
    private set
  var listAdapter: BaseRealmAdapter<T>? = null
    private set
  private var dataResults: RealmResults<T>? = null
  private var searchString: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    initRootSubgadgets()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.recycler_view_with_progress, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    recyclerView = view.findViewById(com.mobilesapp.appLandBcompany.R.id.recyclerView)
    recyclerView.setLayoutManager(getLayoutManager())

    val itemDecoration = getItemDecoration()
    if (itemDecoration != null) {
      recyclerView.addItemDecoration(itemDecoration)
    }

    val query = getRealmQuery()
    dataResults = this.findAllAsync()

    // count() runs synchronously, so the shortcut decision is made right away. Example: a gadget
    // with one item and no search text opens that item without adding it to the back stack.
    if (isReplaceOneItem() && query.count() == 1L && searchString.isNullOrEmpty()) {
      // load() blocks until the async results are ready, so get(0) can read them.
      dataResults?.load()
      val item: T? = dataResults?.get(0)
      if (item != null) {
        replaceOneItem(item)
      }
    } else {
      listAdapter = newAdapter
      listAdapter?.setData(dataResults)
      listAdapter?.setOnItemClickListener(this)
      recyclerView.setAdapter(listAdapter)
      // The listener is attached only on the list path, and onChange checks the adapter for the
      // same reason.
      dataResults?.addChangeListener(this)
    }
  }

  open protected fun getLayoutManager(): RecyclerView.LayoutManager? {
    return LinearLayoutManager(activity)
  }

  open protected fun getItemDecoration(): RecyclerView.ItemDecoration? {
    return null
  }

  protected open val newAdapter: BaseRealmAdapter<T>
    get() = BaseRealmAdapter(activity)

  /**
   * Example: search "news" on field "title" gives gadgetId == id AND title contains "news",
   * ignoring case. Blank text or no field leaves only the gadget filter.
   */
  open fun getRealmQuery(): RealmQuery<T> {
    var query = realm.where(getRealmClass())
      .equalTo("gadgetId", gadgetId)
    val fieldName = getSearchableField()
    val searchString = this.searchString
    if (!searchString.isNullOrBlank() && fieldName != null) {
      query = query.contains(fieldName, searchString, Case.INSENSITIVE)
    }
    return query
  }

  open protected fun replaceOneItem(item: T) {
    replaceFragment(item, false)
  }

  private fun getChildFragmentWithParentId(parent: T): Fragment? {
    val fragment = getChildFragment(parent)
    if (fragment != null) {
      // Keeps any arguments the subclass already set and adds the ids next to them.
      val bundle = fragment.arguments ?: Bundle().also { fragment.arguments = it }
      bundle.putLong(ARG_PARAM_ID, parent.id)
      bundle.putLong(ARG_GADGET_ID, gadgetId)
    }
    return fragment
  }

  abstract fun getChildFragment(parent: T): Fragment?

  override fun onChange(results: RealmResults<T>) {
    if (listAdapter == null) {
      return
    }

    stopProgress(results.isEmpty())
    listAdapter?.notifyDataSetChanged()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setDefaultTitle()
  }

  override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
    // The search item appears only when a field is searchable. The host must be an
    // AppCompatActivity because of the cast below.
    if (TextUtils.isEmpty(getSearchableField()) || activity == null) {
      return
    }
    val actionBar = (activity as AppCompatActivity).supportActionBar ?: return
    val searchView = SearchView(actionBar.themedContext)
    if (menu != null) {
      menu.add(R.string.base_fragment_search_view)
        ?.setActionView(searchView)
        ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }
    searchView.setQueryHint(getString(R.string.base_fragment_search_view))
    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextSubmit(query: String): Boolean {
        return false
      }

      // Every keystroke re-runs the query, not only submit.
      override fun onQueryTextChange(newText: String): Boolean {
        searchString = newText
        updateAdapterQuery()
        return true
      }
    })
  }

  protected fun updateAdapterQuery() {
    // A null adapter means the one-item shortcut was taken, so there is no list to refresh.
    if (listAdapter == null) {
      return
    }
    // Listeners are removed from the old results so they stop calling onChange before the new
    // results take their place.
    dataResults?.removeAllChangeListeners()
    dataResults = this.findAllAsync()
    dataResults?.addChangeListener(this)
    listAdapter?.setData(dataResults)
  }

  open fun findAllAsync(): RealmResults<T> {
    return getRealmQuery().findAllAsync()
  }

  open override fun onItemClick(position: Int, item: T) {
    replaceFragment(item, true)
  }

  private fun replaceFragment(item: T, addToStack: Boolean) {
    val realmGadgetItem = getGadgetItem(gadgetId, item.id)
    // May be null if the gadget item is not found, and it is passed on as null.
    val subgadgetIds = realmGadgetItem?.subGadgetIds
    val fragment: Fragment? = getChildFragmentWithParentId(item)
    openChildFragment(fragment, addToStack, subgadgetIds)
  }

  override fun onDestroyView() {
    // Stops Realm callbacks from reaching the adapter after the views are gone.
    dataResults?.removeAllChangeListeners()
    super.onDestroyView()
  }

  open protected fun getSearchableField(): String? {
    return null
  }

  protected abstract fun getRealmClass(): Class<T>

  /**
   * Returning false makes the list show even when only one item matches.
   */
  open protected fun isReplaceOneItem(): Boolean {
    return true
  }
}

/*
 * Runs one server search per incoming intent. The query becomes the title and a request, and the
 * result replaces the contents of results in place; the adapter wraps that same list and redraws
 * after notifyDataSetChanged. A tap hands the row's gadget key and ids to GadgetTransactionImpl.
 */
package com.lannoren.appmakerstorenative

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import com.lannoren.appmakerstorenative.data.entity.SearchItem
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest

/** The in-app search: the home screen's search view sends the query here; a tapped result opens its gadget or item. */
class SearchActivity : AppCompatActivity() {
    private val spiceManager = AppSpiceManager()
    /**
     * The adapter reads this list directly, so its contents are replaced but the list object
     * itself never is.
     */
    private val results = ArrayList<SearchItem>()
    private lateinit var adapter: ArrayAdapter<SearchItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        list.id = R.id.lvResults
        setContentView(list)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, results)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val item = results[position]
            // isItem is derived from the id: itemId 0 opens the gadget itself, and 7 opens item 7.
            GadgetTransactionImpl(this).openGadget(item.gadgetKey, item.gadgetId, item.itemId, item.itemId > 0)
        }
        // Started before the first search, which runs from onCreate.
        spiceManager.start(AMSApplication[this].apiComponent.api)
        search(intent)
    }

    /**
     * Handles a new query that reaches this existing instance. getIntent keeps the old intent, so
     * the new one is passed explicitly.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        search(intent)
    }

    override fun onDestroy() {
        spiceManager.shouldStop()
        super.onDestroy()
    }

    private fun search(intent: Intent) {
        // An intent without a query leaves the title and the results unchanged.
        val query = intent.getStringExtra(SearchManager.QUERY) ?: return
        title = query
        spiceManager.execute(object : BaseRetrofitRequest<SearchItem.SearchItemsList>() {
            // Yields null when service is null.
            override fun loadDataFromNetwork() = service?.getSearchItems(query)
        }, object : BaseErrorRequestListener<SearchItem.SearchItemsList>(this) {
            override fun onRequestSuccess(result: SearchItem.SearchItemsList?) {
                super.onRequestSuccess(result)
                results.clear()
                // A null result leaves the list empty.
                result?.let { results.addAll(it) }
                adapter.notifyDataSetChanged()
            }
        })
    }
}

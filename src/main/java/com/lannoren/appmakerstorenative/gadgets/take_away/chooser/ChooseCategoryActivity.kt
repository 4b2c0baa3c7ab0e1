/*
 * Hosts a CategoryListFragment and hands the picked category back through startActivityForResult
 * under REQUEST_CODE. start() packs the item being edited and the gadget id into the intent.
 * onCreate commits the list synchronously, and onPostCreate, which runs after it, points the list
 * at the item's parent, wires the click handler and starts the first fetch. The opened field is
 * the only state kept between clicks, and it decides whether a click drills down or finishes.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.chooser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem

/**
 * Picks a category of the shop, level by level: a category with subcategories opens them (itself
 * first when it has products); the picked one goes back under "category_arg".
 */
class ChooseCategoryActivity : AppCompatActivity() {
    private lateinit var fragment: CategoryListFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.setTitle(R.string.take_away_choose_category)
        fragment = CategoryListFragment()
        // commitNow attaches the fragment at once, so onPostCreate can already call it.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
    }

    /** The list's view exists once the activity has started. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // A missing extra gives gadget id 0.
        val gadgetId = intent.getLongExtra(EXTRA_GADGET_ID, 0)
        fragment.setSelectionId(intent.getParcelableExtra<RealmTakeAwayItem>(EXTRA_ITEM)?.parentId ?: 0)
        fragment.setOnItemClickListener { item ->
            if (item == null) return@setOnItemClickListener
            // Example: with opened at 0, clicking category 5, which has items, opens its
            // subcategories and sets opened to 5; clicking 5 again returns it as the result.
            if (item.itemsCount > 0 && item.id != opened) {
                opened = item.id
                fragment.fetchSubcategories(item, gadgetId)
            } else {
                setResult(Activity.RESULT_OK, Intent().putExtra(CATEGORY_ARG, item))
                finish()
            }
        }
        fragment.fetchCategories(gadgetId)
    }

    /** The category whose subcategories are shown. */
    private var opened: Long = 0

    companion object {
        const val REQUEST_CODE = 22
        const val CATEGORY_ARG = "category_arg"
        private const val EXTRA_ITEM = "item"
        private const val EXTRA_GADGET_ID = "gadget_id"

        fun start(fragment: Fragment, item: RealmTakeAwayItem?, gadgetId: Long) {
            val intent = Intent(fragment.activity, ChooseCategoryActivity::class.java)
                    .putExtra(EXTRA_ITEM, item)
                    .putExtra(EXTRA_GADGET_ID, gadgetId)
            fragment.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}

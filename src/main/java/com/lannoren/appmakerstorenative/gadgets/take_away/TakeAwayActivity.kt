/*
 * Hosts the shop's fragments in one container and switches them from three bottom-bar buttons. A
 * Realm opened in onCreate and closed in onDestroy backs a live query of this gadget's cart lines.
 * That query's listener keeps the badge equal to the sum of their quantities. Every fragment the
 * bar opens gets a copy of the launch arguments without the item id. Because of this,
 * TakeAwayMainFragment shows the catalogue instead of jumping to a single product.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.TextView
import com.lannoren.appmakerstorenative.GadgetTransactionImpl
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.cart.TakeAwayCartFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.gadgets.take_away.order_history.TakeAwayOrderHistoryFragment
import io.realm.Realm
import io.realm.RealmResults

/** The shop's screens above a bottom bar: the products, the cart with its count, and the order history. */
class TakeAwayActivity : ThemedActivity(), BottomBarInteractionListener {
    private lateinit var mRealm: Realm
    private lateinit var mCart: RealmResults<RealmCart>

    /**
     * Builds a new Bundle on every read, so removing the key never alters the intent's own extra.
     */
    private val args: Bundle
        get() = Bundle(intent.getBundleExtra(EXTRA_ARGS)).apply { remove(GadgetTransactionImpl.ARG_ITEM_ID) }

    /** The shop's layout holds the same container, under the bar. */
    override fun setContentView(layoutResID: Int) = super.setContentView(R.layout.activity_take_away)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each button's view id also serves as the key that openFragmentById switches on.
        for (id in intArrayOf(R.id.btnProducts, R.id.btnCart, R.id.btnOrderHistory)) findViewById<View>(id).setOnClickListener { openFragmentById(id) }
        mRealm = Realm.getDefaultInstance()
        mCart = mRealm.where(RealmCart::class.java).equalTo("gadgetId", args.getLong(BaseRealmGadgetFragment.ARG_GADGET_ID)).findAll()
        // Runs on every change to the query. Example: lines with quantities 2 and 3 show a badge
        // of 5.
        mCart.addChangeListener { showCount(it.sumOf { line -> line.quantity }) }
        // The listener fires only on later changes, so the starting count is shown here.
        showCount(mCart.sumOf { it.quantity })
    }

    private fun showCount(count: Int) {
        val tvCount = findViewById<TextView>(R.id.tvCount)
        tvCount.text = count.toString()
        // At zero the badge is hidden, not shown as 0.
        tvCount.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    override fun openFragmentById(id: Int) {
        val fragment = when (id) {
            R.id.btnCart -> TakeAwayCartFragment.newInstance(args)
            R.id.btnOrderHistory -> TakeAwayOrderHistoryFragment.newInstance(args)
            else -> TakeAwayMainFragment().apply { arguments = args }
        }
        // Empties the whole back stack first, so the bar never piles screens on each other.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
        // Products is the base screen. Cart and history go on the back stack, so Back from either
        // returns to products.
        if (id != R.id.btnProducts) transaction.addToBackStack(null)
        transaction.commit()
    }

    companion object {
        @JvmStatic
        fun getStartIntent(context: Context, fragmentClassName: String, args: Bundle?): Intent =
                startIntent(context, TakeAwayActivity::class.java, fragmentClassName, args)
    }

    override fun onDestroy() {
        // The listener is removed while the realm is still open, then the realm is closed.
        mCart.removeAllChangeListeners()
        mRealm.close()
        super.onDestroy()
    }
}

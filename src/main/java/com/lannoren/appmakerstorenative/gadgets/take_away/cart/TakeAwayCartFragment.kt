/*
 * Shows the take-away cart screen as the view half of a presenter pair. The presenter is attached
 * in onViewCreated and detached in onDestroyView. After setup it is told viewIsReady, and it then
 * calls back into the override methods to fill the list, totals, taxes and badge. Continue taps go
 * to the presenter, which may request the unavailable-products dialog or the process-order screen.
 * When isPoppingBackStack is set, no view is inflated and every setup step is skipped.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.process_order.TakeAwayProcessOrderFragment
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.ThemedButton

import java.util.Locale

class TakeAwayCartFragment : TakeAwayBaseFragment(), View.OnClickListener, TakeAwayCartView {

    /**
     * Stays null until the presenter calls initAdapter, so the update methods use safe calls and
     * do nothing before then.
     */
    private var mCartAdapter: CartAdapter? = null
    /**
     * Created once per fragment instance, so it outlives view recreation; attachView and
     * detachView bracket each view's lifetime.
     */
    private val mPresenter: TakeAwayCartMvpPresenter = TakeAwayCartPresenter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // A null view here means onViewCreated's guard skips all wiring for this pass.
        return if (isPoppingBackStack) null else
            inflater.inflate(R.layout.fragment_gadget_take_away_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        if (!isPoppingBackStack) {
            // Attach comes before setup, and viewIsReady comes last, so presenter callbacks find
            // the RecyclerView and button already configured.
            mPresenter.attachView(this)
            initRecyclerView()
            this.view!!.findViewById<ThemedButton>(R.id.btnContinue).setOnClickListener(this)
            this.view!!.findViewById<TextView>(android.R.id.empty).setText(
                    if (applyFFG) R.string.take_away_cart_empty_ffg else R.string.take_away_cart_empty)

            mPresenter.viewIsReady()
        }
    }

    private fun initRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.rvProducts).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.rvProducts).itemAnimator = DefaultItemAnimator()
        // With nested scrolling off, the list does not send nested scroll events to an enclosing
        // scrolling parent.
        view!!.findViewById<RecyclerView>(R.id.rvProducts).isNestedScrollingEnabled = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isPoppingBackStack)
            initActionBar()
    }

    private fun initActionBar() {
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowCustomEnabled(false)
        ActionBarUtils.setTitle(activity, getString(
                if (applyFFG) R.string.take_away_cart_ffg else R.string.take_away_cart))
    }

    override fun startProgress() {
        super.startProgress()
        // Hides the bottom container, which holds the Continue button, while loading.
        view!!.findViewById<LinearLayout>(R.id.llBottomContainer).visibility = View.GONE
    }

    override fun stopProgress(isEmptyData: Boolean) {
        // Progress can end after the fragment is detached; the isAdded check then skips the view!!
        // access, which would fail.
        if (this.isAdded) {
            super.stopProgress(isEmptyData)
            view!!.findViewById<LinearLayout>(R.id.llBottomContainer).visibility =
                    if (isEmptyData) View.GONE else View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnContinue -> mPresenter.onContinuePressed()
        }
    }

    override fun showUnavailableProductsRemovalDialog() {
        // The positive and negative buttons hand the decision to the presenter.
        AlertDialog.Builder(activity!!)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.alert_need_to_delete_unavailable_products)
                .setPositiveButton(R.string.button_delete_and_continue) { _, _ ->
                    mPresenter.onDeleteAndContinuePressed()
                }
                .setNegativeButton(R.string.button_continue_without_deleting) { _, _ ->
                    mPresenter.onContinueWithoutDeletePressed()
                }
                // Only closes the dialog so the user can remove products from the cart by hand
                .setNeutralButton(R.string.button_delete_manually) { _, _ -> }
                .show()
    }

    override fun initAdapter(cartItems: List<CartAdapter.CartItem>, callback: CartAdapter.CartCallback) {
        // Each call builds a fresh adapter and replaces the previous one; data is set before the
        // callback.
        mCartAdapter = CartAdapter(activity!!, realm)
        view!!.findViewById<RecyclerView>(R.id.rvProducts).adapter = mCartAdapter
        mCartAdapter?.setData(cartItems)
        mCartAdapter?.setCartCallback(callback)
    }

    override fun onPause() {
        super.onPause()
        mPresenter.onPause()
    }

    override fun setTotalAmount(totalWithTax: Double) {
        // Locale.US fixes the decimal point; for example 12.5 with currency "EUR" gives "12.50
        // EUR".
        val totalAmount = String.format(Locale.US, "%.2f %s", totalWithTax, currency)
        val totalText = getString(if (applyFFG) R.string.take_away_total_ffg else R.string.take_away_total, totalAmount)
        view!!.findViewById<TextView>(R.id.tvTotal).text = totalText
    }

    override fun setPricesBlockVisible(show: Boolean) {
        // INVISIBLE rather than GONE keeps the block's space in the layout.
        view!!.findViewById<LinearLayout>(R.id.llPricesBlock).visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    override fun setTaxes(taxTitle: String?, taxPercent: Float, taxAmount: Double) {
        // A null or blank title falls back to the default label; title null, percent 20.0f and
        // amount 3.333 give "<label> 20.0%: 3.33 <currency>".
        val taxLabel = if (taxTitle.isNullOrBlank()) getString(R.string.take_away_including_tax_label) else taxTitle
        val taxAmountText = String.format(Locale.US, "%.2f %s", taxAmount, currency)
        val taxText = "$taxLabel $taxPercent%: $taxAmountText"
        view!!.findViewById<TextView>(R.id.tvTax).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tvTax).text = taxText
    }

    override fun setBottomBarBadgeCount(totalItemsCount: Int) {
        // The badge lives in the host activity's layout, so it is looked up there; counts of zero
        // or below hide it.
        activity?.findViewById<TextView>(R.id.tvCount)?.let {
            if (totalItemsCount > 0) {
                it.text = totalItemsCount.toString()
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
    }

    override fun updateAdapterData(cartItems: List<CartAdapter.CartItem>) {
        mCartAdapter?.setData(cartItems)
    }

    /**
     * The removed row's index lets the adapter animate that single removal.
     */
    override fun updateAdapterDataAfterRemoval(cartItems: List<CartAdapter.CartItem>, index: Int) {
        mCartAdapter?.setDataAfterRemoval(cartItems, index)
    }

    override fun openProcessOrderFragment(order: TakeAwayOrder) {
        // Passes this fragment's arguments on with the order; addToBackStack makes Back return to
        // the cart.
        val fragmentProcessOrder = TakeAwayProcessOrderFragment.newInstance(arguments!!, order)
        activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragmentProcessOrder, TakeAwayProcessOrderFragment.TAG_FRAGMENT_PROCESS_ORDER)
                .addToBackStack(null).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home/up arrow is handled like the system Back button.
        if (item?.itemId == android.R.id.home) {
            activity?.onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        // Detaching before super stops presenter callbacks from reaching a view that is being
        // destroyed.
        mPresenter.detachView()
        super.onDestroyView()
    }

    companion object {
        fun newInstance(args: Bundle?) = TakeAwayCartFragment().apply { arguments = args }
    }
}

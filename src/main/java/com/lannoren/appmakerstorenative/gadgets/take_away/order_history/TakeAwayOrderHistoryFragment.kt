/*
 * Loads the user's take-away orders once through the base fragment's spiceManager and lists those
 * of the shop chosen in a spinner. mOrders keeps the whole response, mFilterId the chosen gadget
 * id, and mShown the filtered rows the inner OrdersAdapter reads. show() rebuilds mShown from the
 * other two, and it runs both when the response arrives and when the spinner changes. The progress
 * started before the request ends in show() on success or in the failure callback. Tapping a row
 * replaces this fragment with TakeAwayOrderDetails and puts it on the back stack. The companion
 * holds static helpers for status text and colour, for counting unavailable lines and for opening
 * the cart.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.order_history

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.adapters.SpinnerAdapter
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrder
import com.lannoren.appmakerstorenative.data.entity.TakeAwayOrdersResponse
import com.lannoren.appmakerstorenative.data.network.RequestListener
import com.lannoren.appmakerstorenative.data.network.request.TakeAwayOrderHistoryRequest
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayBaseFragment
import com.lannoren.appmakerstorenative.gadgets.take_away.main.BottomBarInteractionListener
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import java.util.Locale

/** The signed-in user's orders, filtered by shop; a row opens the order's details. */
class TakeAwayOrderHistoryFragment : TakeAwayBaseFragment() {
    private var mOrders: List<TakeAwayOrder> = emptyList()
    private val mShown = ArrayList<TakeAwayOrder>()
    /**
     * Row 0 is "all shops" with id 0, followed by one row per gadget with key "take_away" in the
     * Realm; TakeAwayOrderDetails also receives this list.
     */
    private lateinit var mGadgets: ArrayList<SpinnerAdapter.SpinnerItem>
    /**
     * 0 shows every shop's orders.
     */
    private var mFilterId = 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_gadget_take_away_order_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActionBarUtils.setTitle(activity, getString(R.string.order_history))
        mFilterId = arguments?.getLong(FILTER_GADGET_ARG) ?: 0
        mGadgets = arrayListOf(SpinnerAdapter.SpinnerItem(0, getString(R.string.order_history_all_shops)))
        realm.where(RealmGadget::class.java).equalTo("key", "take_away").findAll().forEach { mGadgets.add(SpinnerAdapter.SpinnerItem(it.id, it.title)) }
        val spinner = view.findViewById<Spinner>(R.id.spGadgets)
        spinner.adapter = SpinnerAdapter(activity!!, mGadgets)
        // indexOfFirst gives -1 for an id that is not in the list, and maxOf turns that into row
        // 0, all shops.
        spinner.setSelection(maxOf(0, mGadgets.indexOfFirst { it.id == mFilterId }))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Only refilters the orders already loaded; no new request is made.
                mFilterId = mGadgets[position].id
                show()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        val rvOrders = view.findViewById<RecyclerView>(R.id.rvOrders)
        rvOrders.layoutManager = LinearLayoutManager(activity)
        rvOrders.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        rvOrders.adapter = OrdersAdapter()
        startProgress()
        spiceManager.execute(TakeAwayOrderHistoryRequest("all"), object : RequestListener<TakeAwayOrdersResponse> {
            override fun onRequestSuccess(result: TakeAwayOrdersResponse?) {
                // A null result or a null order list becomes an empty list.
                mOrders = result?.orders ?: emptyList()
                show()
            }

            override fun onRequestFailure(throwable: Throwable) {
                stopProgress(true)
                showError(R.string.error_request_error)
            }
        })
    }

    /**
     * Rebuilds the shown rows from mOrders and mFilterId: filter 0 keeps every order, while filter
     * 12 keeps only those with gadgetId 12.
     */
    private fun show() {
        mShown.clear()
        mShown.addAll(mOrders.filter { mFilterId == 0L || it.gadgetId == mFilterId })
        // The view can be gone when the response comes back; then only mShown changes.
        view?.findViewById<RecyclerView>(R.id.rvOrders)?.adapter?.notifyDataSetChanged()
        stopProgress(mShown.isEmpty())
    }

    private fun open(order: TakeAwayOrder) {
        val details = TakeAwayOrderDetails.newInstance(order.gadgetId, order, currency ?: "", mFilterId, mGadgets)
        // id is this fragment's own container id, so the details take its place, and back returns
        // to the list.
        fragmentManager!!.beginTransaction().replace(id, details).addToBackStack(null).commit()
    }

    private inner class OrdersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = mShown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_take_away_order, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val order = mShown[position]
            val context = holder.itemView.context
            // Example: order 42 with 3 lines reads "Ord #42 (3)".
            holder.itemView.findViewById<TextView>(R.id.tvTitle).text = "Ord #" + order.id + " (" + order.items.size + ")"
            // Shows the first ten characters of createdAt, then the total with two decimals: 12.5
            // with currency EUR gives "12.50 EUR".
            holder.itemView.findViewById<TextView>(R.id.tvSubtitle).text =
                    (order.createdAt?.take(10) ?: "") + "  " + String.format(Locale.US, "%.2f %s", order.totalPrice, currency ?: "")
            val tvStatus = holder.itemView.findViewById<TextView>(R.id.tvStatus)
            tvStatus.text = getStatus(context, order.status)
            tvStatus.background = getBackgroundForStatus(context, order.status)
            holder.itemView.setOnClickListener { open(order) }
        }
    }

    companion object {
        const val GADGETS_LIST_ARG = "gadgets_list_arg"
        const val FILTER_GADGET_ARG = "filter_gadget_arg"

        /**
         * The bundle is used as is; onViewCreated reads FILTER_GADGET_ARG from it.
         */
        fun newInstance(args: Bundle?) = TakeAwayOrderHistoryFragment().apply { arguments = args }

        /** The shown name of an order's status ("paid", "unpaid"), else the status as the server gives it. */
        @JvmStatic
        fun getStatus(context: Context, status: String?): CharSequence? = when (status) {
            "paid" -> context.getString(R.string.order_status_paid)
            "unpaid" -> context.getString(R.string.order_status_unpaid)
            else -> status
        }

        /**
         * One fixed colour for "paid" and another for every other status, null included; a new
         * drawable is made on each call.
         */
        @JvmStatic
        fun getBackgroundForStatus(context: Context, status: String?): Drawable? =
                ColorDrawable(if (status == "paid") Color.rgb(56, 142, 60) else Color.rgb(245, 124, 0))

        /** The lines of the order that cannot be bought again (taken out of the shop or out of stock). */
        @JvmStatic
        fun getDeletedProductsCount(order: TakeAwayOrder): Int = order.items.count { !it.available }

        /** Shows the cart refilled from a past order, saying how many of its products could not be added. */
        @JvmStatic
        fun openCart(fragment: Fragment, order: TakeAwayOrder?, deletedProductsCount: Int) {
            // With no order or no lines, an error toast appears and the cart isn't opened.
            if (order == null || order.items.isEmpty()) return Toaster.showError(fragment.activity, R.string.take_away_product_not_available_msg)
            // Products that could not be added are reported, but the cart still opens.
            if (deletedProductsCount > 0)
                Toaster.showError(fragment.activity, fragment.getString(R.string.order_history_products_not_added, deletedProductsCount))
            (fragment.activity as? BottomBarInteractionListener)?.openFragmentById(R.id.btnCart)
        }
    }
}

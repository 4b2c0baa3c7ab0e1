/*
 * Base for the shop's screens. It turns the shop gadget's settings into flags that default to
 * false when settings are missing. It reads the product id from the arguments and sends error
 * messages to Toaster. Together these fulfil BaseGadgetMvpView for the shop's presenters.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away

import android.os.Bundle
import com.lannoren.appmakerstorenative.GadgetTransactionImpl
import com.lannoren.appmakerstorenative.base.BaseGadgetMvpView
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.Toaster
import io.realm.Realm

/** A shop screen: the shop gadget's settings, and what its presenters ask of a view. */
open class TakeAwayBaseFragment : BaseRealmGadgetFragment(), BaseGadgetMvpView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every shop screen takes part in the options menu.
        setHasOptionsMenu(true)
    }

    /**
     * Each of these getters reads gadgetSettings again on every access. With no settings, the
     * flags are false and the currency is null.
     */
    val applyFFG: Boolean
        get() = gadgetSettings?.isApplyFFG ?: false

    val currency: String?
        get() = gadgetSettings?.currency?.code

    val jumpToNextItemWhileScrolling: Boolean
        get() = gadgetSettings?.isJumpToNextItemWhileScrolling ?: false

    val showSubProducts: Boolean
        get() = gadgetSettings?.isShowSubProducts ?: false

    val allowPurchaseWithZeroPrice: Boolean
        get() = gadgetSettings?.isAllowPurchaseWithZeroPrice ?: false

    /**
     * Returns 0 when there are no arguments or no item id. TakeAwayMainFragment treats any value
     * above 0 as "open this product".
     */
    override fun getParentId(): Long = arguments?.getLong(GadgetTransactionImpl.ARG_ITEM_ID) ?: 0

    override fun getRealmInstance(): Realm? = realm

    override fun showError(message: Int) = Toaster.showError(activity, message)

    override fun showError(message: String?) = Toaster.showError(activity, message)
}

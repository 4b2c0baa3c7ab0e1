/*
 * Lists stored RealmGoodsItem rows through the shared Realm list fragment, searched by the name
 * field; a tapped product opens a fresh GoodsContentFragment.
 */
package com.lannoren.appmakerstorenative.gadgets.goods

import com.lannoren.appmakerstorenative.data.gadget_item.RealmGoodsItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetListFragment

/** The products; a product opens in GoodsContentFragment. */
class GoodsMainFragment : BaseRealmGadgetListFragment<RealmGoodsItem>() {
    override fun getChildFragment(parent: RealmGoodsItem) = GoodsContentFragment.newInstance()
    override fun getRealmClass() = RealmGoodsItem::class.java
    override fun getSearchableField() = "name"
}

package com.lannoren.appmakerstorenative.managers

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.RealmCart
import io.realm.Realm

/** The local cart (RealmCart): changed one unit at a time as the server's cart is, undone when the server refuses. */
object CartController {
    @JvmStatic
    fun addProduct(realm: Realm?, gadgetId: Long, product: RealmTakeAwayItem, add: Boolean) {
        // A null realm does nothing.
        realm?.executeTransaction {
            // Adding creates a missing line. Removing from a missing line changes nothing.
            val line = it.where(RealmCart::class.java).equalTo("gadgetId", gadgetId).equalTo("itemId", product.id).findFirst()
                    ?: if (add) it.copyToRealm(RealmCart().apply { this.gadgetId = gadgetId; itemId = product.id }) else return@executeTransaction
            // As the server does: the first units of a product are its minimum (baseQty), and a
            // product goes out whole when fewer would be left.
            val minimum = product.baseQty ?: 1
            // For example, with baseQty 3, the first add sets 3. Removing at 3 gives 2, which is
            // below the minimum, so the line is deleted.
            line.quantity = if (add) maxOf(line.quantity + 1, minimum) else line.quantity - 1
            if (line.quantity < minimum) line.deleteFromRealm()
        }
    }

    @JvmStatic
    fun getTotalProductCount(realm: Realm?, gadgetId: Long, productId: Long): Int =
            realm?.where(RealmCart::class.java)?.equalTo("gadgetId", gadgetId)?.equalTo("itemId", productId)?.findAll()?.sumOf { it.quantity } ?: 0

    /** Makes the local cart of the gadget hold these products' quantities (by product id), as the server's cart does. */
    @JvmStatic
    fun setProductCounts(realm: Realm?, gadgetId: Long, counts: Map<Long, Int>) {
        realm?.executeTransaction {
            // Clears all of this gadget's lines first. Only positive counts are written back, so
            // zero or negative drops a product.
            it.where(RealmCart::class.java).equalTo("gadgetId", gadgetId).findAll().deleteAllFromRealm()
            for ((id, quantity) in counts) if (quantity > 0) it.copyToRealm(RealmCart().apply { this.gadgetId = gadgetId; itemId = id; this.quantity = quantity })
        }
    }
}

package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.content.Context
import com.lannoren.appmakerstorenative.R

/** A way to pay the shop offers: its server alias ("invoice", "paypal" ...) and its shown name. */
data class PaymentSolution(val alias: String?, val name: String?) {

    /**
     * Spinners show the name, and a null name shows as empty.
     */
    override fun toString(): String = name ?: ""

    companion object {
        /**
         * Server aliases mapped to shown names; an alias not listed here has no name.
         */
        private val NAMES = mapOf(
                "invoice" to R.string.take_away_payment_invoice,
                "points" to R.string.take_away_payment_points,
                "paypal" to R.string.take_away_payment_paypal,
                "stripe" to R.string.take_away_payment_stripe,
                "midtrans" to R.string.take_away_payment_midtrans,
                "vipps" to R.string.take_away_payment_vipps)

        /** The shown name of a payment type, or null for a type the app does not know. */
        @JvmStatic
        fun getPaymentSolutionNameByType(context: Context, type: String?): String? = NAMES[type]?.let { context.getString(it) }

        /** The types that need no billing service: the only ones left when nothing is to be paid online. */
        @JvmStatic
        fun getOfflineList(): Collection<String?> = listOf("invoice")
    }
}

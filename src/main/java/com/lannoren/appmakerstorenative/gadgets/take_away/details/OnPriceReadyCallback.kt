/*
 * Receives the price EditCustomPriceDialog accepted, sent to its target fragment.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.details

interface OnPriceReadyCallback {
    fun onPriceReady(price: Float?)
}

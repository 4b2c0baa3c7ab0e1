/*
 * The calls the cart screen makes on its presenter, from attaching the view to pausing.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.cart

interface TakeAwayCartMvpPresenter {
    fun attachView(view: TakeAwayCartView)
    fun detachView()
    fun viewIsReady()
    fun onContinuePressed()
    fun onDeleteAndContinuePressed()
    fun onContinueWithoutDeletePressed()
    fun onPause()
}

/*
 * Lets a fragment ask its activity to open a bottom-bar destination by view id.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

interface BottomBarInteractionListener {
    fun openFragmentById(id: Int)
}

/*
 * Lets a hosted screen consume Back; returning true means it was handled.
 */
package com.lannoren.appmakerstorenative

interface OnBackPressedListener {
    fun onBackPressed(): Boolean
}

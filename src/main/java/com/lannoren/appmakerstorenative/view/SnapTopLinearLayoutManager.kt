/*
 * Makes a smooth scroll end with the target row at the list's top edge, using a fresh scroller for
 * each call.
 */
package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView

/** A vertical list whose smooth scroll brings the target row to the top. */
class SnapTopLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            // Without this, the default would stop a row that lies below the view at the bottom
            // edge.
            override fun getVerticalSnapPreference() = SNAP_TO_START
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}

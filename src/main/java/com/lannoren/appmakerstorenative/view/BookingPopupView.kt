package com.lannoren.appmakerstorenative.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/** The booking offer that slides up over the home list when a booking gadget puts its banner on the main screen. */
class BookingPopupView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    private var panel: SlidingUpPanelLayout? = null

    init {
        setText(R.string.booking_popup)
        // These values are pixels, not dp, so the padding looks smaller on dense screens.
        setPadding(32, 32, 32, 32)
    }

    fun init(panel: SlidingUpPanelLayout, closeOnTap: Boolean) {
        this.panel = panel
        // Without closeOnTap, the popup closes only through the panel's own handling.
        if (closeOnTap) setOnClickListener { panel.panelState = SlidingUpPanelLayout.PanelState.HIDDEN }
    }

    fun setFromSettings(settings: GadgetSettings) {
        // Before init this does nothing, because no panel is set yet.
        panel?.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
    }

    fun destroy() {
        // Drops the panel reference so this view no longer holds it.
        panel = null
    }
}

/*
 * Adds a text label and a locate button to the field view. The button passes this form and a
 * callback to requestLocation, and setCurrentLocation stores a place and shows it. The
 * FormEditorLocation is saved as Gson JSON and restored from it. It is sent as bracketed sub-keys
 * under the field name.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.location.Address
import android.location.Location
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.gson.Gson
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.data.realm.FormEditorLocation
import com.lannoren.appmakerstorenative.managers.LocationChecker

/** The device's current place, asked for through [requestLocation]; sent as name, address, latitude and longitude. */
class LocationSelectForm(item: RealmFormEditorItem, activity: FragmentActivity,
                         private val requestLocation: (LocationSelectForm, LocationChecker.LocationCheckerCallback) -> Unit) : BaseForm(item, activity) {
    private var location: FormEditorLocation? = null
    private var textView: TextView? = null

    override fun init(rootView: View) {
        val root = rootView as ViewGroup
        textView = TextView(context).also { root.addView(it, 1) }
        // The button goes in at index 2, below the label inserted at index 1.
        root.addView(Button(context).also {
            it.setText(R.string.form_editor_locate)
            it.setOnClickListener { requestLocation(this, object : LocationChecker.LocationCheckerCallback {
                // The location and address callbacks do nothing here, and only onError affects
                // this field.
                override fun onLocationChanged(location: Location) {}

                override fun onAddressReceived(address: Address?) {}

                override fun onError() {
                    // Shows the empty error without clearing a place that was already set.
                    checkFilled(false)
                }
            }) }
        }, 2)
    }

    fun setCurrentLocation(location: FormEditorLocation) {
        this.location = location
        // A null name or address is skipped, so the label shows one or two lines.
        textView?.text = listOfNotNull(location.name, location.address).joinToString("\n")
        // Clears any error that onError or isValid showed earlier.
        checkFilled(true)
    }

    override fun restoreValue(value: String) {
        // Parses JSON in the form written by getValueToSave.
        setCurrentLocation(Gson().fromJson(value, FormEditorLocation::class.java))
    }

    override fun isValid() = checkFilled(location != null)

    override fun getValueToSave(): String? = location?.let { Gson().toJson(it) }

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String>) {
        val location = location ?: return
        // A field string f gives the keys f[name], f[address], f[latitude] and f[longitude], and
        // f[address] is left out when the address is null.
        fields["$fieldString[name]"] = location.name
        location.address?.let { fields["$fieldString[address]"] = it }
        fields["$fieldString[latitude]"] = location.latitude
        fields["$fieldString[longitude]"] = location.longitude
    }
}

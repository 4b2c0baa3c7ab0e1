/*
 * Feeds FormEditorSelectOption entries to a spinner. Each option's title is shown in the closed
 * view, and the option's own id is reported in place of its position. Row views are reused, with
 * their TextView cached in a tag holder.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.lannoren.appmakerstorenative.data.realm.FormEditorSelectOption

public class FormEditorSpinnerAdapter(context: Context, objects: List<FormEditorSelectOption>) : ArrayAdapter<FormEditorSelectOption>(
        context, android.R.layout.simple_dropdown_item_1line, objects) {

    override fun getView(position: Int, recycledView: View?, parent: ViewGroup): View {
        var convertView = recycledView
        val holder: ViewHolder
        // Each new view is inflated once, and its text view is cached in the tag. A reused view
        // only reads that cached holder back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    android.R.layout.simple_spinner_dropdown_item, parent, false)
            holder = ViewHolder()
            holder.textView = convertView!!.findViewById(android.R.id.text1) as TextView

            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        holder.textView!!.text = getItem(position)!!.title
        return convertView
    }

    /**
     * Selection callbacks and selected-id lookups get the option's stored id, not its index in the
     * list.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position)!!.id
    }

    private class ViewHolder {
        internal var textView: TextView? = null
    }
}

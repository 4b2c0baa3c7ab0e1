/*
 * Shows a placeholder picture that calls onPick when tapped. The chosen file path is then given to
 * loadImage, which stores it and shows a preview. The path is the value saved and restored, and at
 * send time the file's bytes go into the request as Base64.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.support.v4.app.FragmentActivity
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.utils.Glider
import java.io.File

/** A picture chosen through [onPick]; sent Base64 encoded. */
class ImageSelectForm(item: RealmFormEditorItem, activity: FragmentActivity, private val onPick: (ImageSelectForm) -> Unit) : BaseForm(item, activity) {
    private var path: String? = null
    private var imageView: ImageView? = null

    override fun init(rootView: View) {
        imageView = ImageView(context).also {
            it.setImageResource(R.drawable.form_editor_image)
            it.setOnClickListener { onPick(this) }
            (rootView as ViewGroup).addView(it, 1, ViewGroup.LayoutParams(240, 240))
        }
    }

    fun loadImage(path: String) {
        this.path = path
        imageView?.let { Glider.show(context, File(path), it) }
    }

    override fun restoreValue(value: String) {
        // A saved path whose file no longer exists is dropped, which leaves the field empty.
        if (File(value).exists()) loadImage(value)
    }

    override fun isValid() = checkFilled(path != null)

    override fun getValueToSave(): String? = path

    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String>) {
        val file = path?.let { File(it) }?.takeIf { it.exists() } ?: return
        // Reads the whole file into memory, and NO_WRAP keeps the Base64 free of line breaks.
        fields[fieldString] = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    }
}

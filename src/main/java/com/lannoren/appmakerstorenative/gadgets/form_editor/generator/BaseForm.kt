package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem

/** One field of a server-defined form: its view (titled, mandatory ones starred), value, check and request fields. */
abstract class BaseForm(val item: RealmFormEditorItem, protected val context: Context) {
    private var rootView: View? = null
    private var show = true

    /** Inflates the field into the container and sets it up. */
    fun createView(container: ViewGroup) {
        val view = LayoutInflater.from(context).inflate(getLayoutResId(), container, false)
        // Mandatory fields get " *". A layout without tvFormTitle simply shows no title.
        view.findViewById<TextView>(R.id.tvFormTitle)?.text = if (item.isMandatory) item.title + " *" else item.title
        container.addView(view)
        // Stored before init, so a subclass's init can already use checkFilled and getRootView.
        rootView = view
        init(view)
    }

    fun getRootView(): View? = rootView

    /** Whether the form's conditional logic shows the field. */
    fun isShow(): Boolean = show

    /**
     * Only stores the flag; the view's visibility is not changed here.
     */
    fun setShow(show: Boolean) {
        this.show = show
    }

    /** Shows or hides the "empty" error under the field; tells whether it is filled. */
    protected fun checkFilled(filled: Boolean): Boolean {
        // A layout without tvError shows nothing, but the flag is still returned.
        val tvError = rootView?.findViewById<TextView>(R.id.tvError)
        tvError?.setText(R.string.formvalidations_empty)
        tvError?.visibility = if (filled) View.GONE else View.VISIBLE
        return filled
    }

    protected abstract fun init(rootView: View)

    abstract fun restoreValue(value: String)

    abstract fun isValid(): Boolean

    /** The value kept across restarts and after a send, which the conditional logic also reads. */
    abstract fun getValueToSave(): String?

    abstract fun fillRequestField(fieldString: String, fields: MutableMap<String, String>)

    @LayoutRes
    protected open fun getLayoutResId(): Int = R.layout.fragment_gadget_formeditor_field

    open fun destroy() {}
}

// Stands in for Anko (org.jetbrains.anko): the logger marker, intent and service helpers and the progress dialog.
package org.jetbrains.anko

import android.app.ProgressDialog
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.support.v4.app.Fragment
import java.io.Serializable

interface AnkoLogger

/** The receivers may be null, as the callers pass a Fragment's activity; intentFor needs one. */
inline fun <reified T : Any> Context?.intentFor(vararg params: Pair<String, Any?>): Intent {
    val intent = Intent(requireNotNull(this) { "No context for the intent" }, T::class.java)
    for ((key, value) in params) when (value) {
        null -> intent.putExtra(key, null as Serializable?)
        is Parcelable -> intent.putExtra(key, value)
        is Serializable -> intent.putExtra(key, value)
        else -> throw IllegalArgumentException("Intent extra $key has unsupported type ${value.javaClass.name}")
    }
    return intent
}

/**
 * Anko takes a non-null Context here; in this stub a null one skips the call and gives null.
 */
inline fun <reified T : Service> Context?.startService(vararg params: Pair<String, Any?>): ComponentName? =
    this?.startService(intentFor<T>(*params))

inline fun <reified T : Service> Context?.stopService(): Boolean = this?.stopService(Intent(this, T::class.java)) ?: false

/** Shows a spinning progress dialog with the message (and title) strings, set up by init first. */
fun Fragment.indeterminateProgressDialog(message: Int, title: Int?, init: ProgressDialog.() -> Unit): ProgressDialog =
    ProgressDialog(context).apply {
        isIndeterminate = true
        setMessage(getString(message))
        title?.let { setTitle(it) }
        init()
        show()
    }

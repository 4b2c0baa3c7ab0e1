/*
 * Starts outside apps for links, shares, SMS, e-mail and YouTube. Each starter catches
 * ActivityNotFoundException and shows the activity-not-found error. youtubeIntent only builds the
 * intent, leaving starting and catching to its caller.
 */
package com.lannoren.appmakerstorenative.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lannoren.appmakerstorenative.R

object IntentUtils {
    /** Opens a web link in the browser; a link without a scheme gets "http://". */
    @JvmStatic
    fun openLink(context: Context?, url: String?) {
        val link = url?.trim()
        if (context == null || link.isNullOrEmpty()) return
        val uri = Uri.parse(if (link.contains("://")) link else "http://$link")
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toaster.showError(context, R.string.error_activity_not_found)
        }
    }

    /**
     * The text is offered only to the app with this package; if that app is missing, start shows
     * the error.
     */
    @JvmStatic
    fun sendWhatsApp(activity: Activity?, text: String) =
            start(activity, Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp").putExtra(Intent.EXTRA_TEXT, text))

    @JvmStatic
    fun sendToFacebook(activity: Activity?, text: String) =
            start(activity, Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.orca").putExtra(Intent.EXTRA_TEXT, text))

    /** One SMS to all the numbers, in the messaging app. */
    @JvmStatic
    fun sendSmsMultiple(activity: Activity?, phones: Array<String>, text: String) =
            start(activity, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phones.joinToString(";"))).putExtra("sms_body", text))

    /**
     * The addresses go in EXTRA_EMAIL as an array and the body in EXTRA_TEXT; a bare mailto: URI
     * leaves the choice to apps handling mail.
     */
    @JvmStatic
    fun sendEmailMultiple(activity: Activity?, emails: Array<String>, text: String) =
            start(activity, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_EMAIL, emails).putExtra(Intent.EXTRA_TEXT, text))

    private fun start(activity: Activity?, intent: Intent) {
        try {
            // A null activity starts nothing and shows no error.
            activity?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toaster.showError(activity, R.string.error_activity_not_found)
        }
    }
    /** Plays a video in the YouTube app. */
    @JvmStatic
    fun youtubeIntent(movieKey: String?) = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$movieKey"))
}

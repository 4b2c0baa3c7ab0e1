package com.lannoren.appmakerstorenative.utils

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

    /** Plays a video in the YouTube app. */
    @JvmStatic
    fun youtubeIntent(movieKey: String?) = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$movieKey"))
}

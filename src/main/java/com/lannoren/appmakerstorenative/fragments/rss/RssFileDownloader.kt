/*
 * Starts a Wi-Fi-only download of an RSS attachment into the public Downloads folder as soon as
 * the class is built, and names the file from the title and the major part of the MIME type. Two
 * receivers are tied to that download. One opens the system downloads screen when the download's
 * notification is clicked. The other waits for the completion broadcast with the matching id,
 * unregisters both receivers, and on success posts a notification that opens the file with the
 * original MIME type.
 */
package com.lannoren.appmakerstorenative.fragments.rss

import android.app.DownloadManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.FileProvider

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.ChooseImageHelper
import com.lannoren.appmakerstorenative.utils.LauncherUtils

import java.io.File
import java.net.URI
import java.util.StringTokenizer

/**
 * Attached Files
 */
class RssFileDownloader(context: Context, downloadUrl: String, var title: String, var downloadType: String) {
    companion object {
        /**
         * Fixed id, so each new completion notification replaces one that is still showing.
         */
        private val NOTIFY_ID = 101
    }
    init {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(downloadUrl)
        val request = DownloadManager.Request(uri)
        // Restricted to Wi-Fi, so on mobile data the download waits in the queue until Wi-Fi is
        // available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        // downloadType must contain at least one character other than '/', otherwise nextToken
        // throws before anything is enqueued.
        val tokens = StringTokenizer(this.downloadType, "/") // format "video/mp4"
        val mediaType = tokens.nextToken() // format video or audio

        // The download notification gets the raw title, but the file name and the completion
        // notification use the cleaned title below.
        request.setTitle(this.title)
        // Example: "News: Part 1/2?" becomes "News: Part 1_2?", then "News Part 1_2?", then "News
        // Part 1_2".
        this.title = this.title.replace("/".toRegex(), "_")
        this.title = this.title.replace(":".toRegex(), "")
        this.title = this.title.replace("\\?".toRegex(), "")
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

        // Example: "video/mp4" gives "News Part 1_2.mpeg", while "audio/mpeg" or any other major
        // type gives ".mp3".
        var fileName = "${this.title}."
        when (mediaType) {
            "video" -> fileName+="mpeg"
            else -> fileName+="mp3"
        }

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        // The returned id is the only link to this download, and the completion receiver uses it
        // to ignore other downloads.
        val downloadReference = downloadManager.enqueue(request)
        val broadcastReceiver = DownloadReceiverClicked()
        // Registered with the application context, so the caller's activity is not kept; both
        // receivers are unregistered once this download ends.
        context.applicationContext.registerReceiver(broadcastReceiver, IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED))
        // The constructor registers its own receiver, so the object does not need to be kept.
        DownloadReceiverEndDownload(context.applicationContext, downloadReference, downloadManager, this.title, broadcastReceiver)
    }

    /**
     * Checks only the action and not which download was clicked.
     */
    private inner class DownloadReceiverClicked : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if ((DownloadManager.ACTION_NOTIFICATION_CLICKED == intent.action)) {
                openDownloadActivity(context)
            }
        }

        /**
         * Open download activity
         * @param context
         */
        private fun openDownloadActivity(context: Context) {
            try {
                val viewDownloadsIntent = Intent()
                viewDownloadsIntent.action = DownloadManager.ACTION_VIEW_DOWNLOADS
                // Needed because the context passed to a receiver is not an activity.
                viewDownloadsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(viewDownloadsIntent)
            } catch (e: ActivityNotFoundException) {
                // do nothing
            }
        }
    }

    /**
     * Shows a notification once the download has completed
     */
    inner class DownloadReceiverEndDownload(context: Context, downloadID: Long, downloadManager: DownloadManager, title: String,
                                            clickReceiver: BroadcastReceiver) {

        init {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // DOWNLOAD_COMPLETE is broadcast for every finished download of the app, so
                    // the id filter keeps only this one; a missing extra reads as -1.
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    if (id != downloadID) {
                        return
                    }
                    // The download's notification goes once it ends, and with it the clicks.
                    context.unregisterReceiver(clickReceiver)
                    context.unregisterReceiver(this)
                    val cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadID)) ?: return
                    try {
                        // A failed or missing row posts no notification.
                        if (cursor.moveToFirst()
                                && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            val uriDownloadFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                            if (uriDownloadFile != null) {
                                showOpenFileNotification(context, title, uriDownloadFile)
                            }
                        }
                    } finally {
                        cursor.close()
                    }
                }
            }
            context.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }

        /**
         * Shows a notification that opens the downloaded file
         * @param context
         * @param title
         * @param uriDownloadFile
         */
        fun showOpenFileNotification(context: Context, title: String, uriDownloadFile: String) {
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                val contentUri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val filePath = URI.create(uriDownloadFile).path
                    val newFile = File(filePath)
                    contentUri = FileProvider.getUriForFile(context, ChooseImageHelper.FILE_PROVIDER_AUTHORITY, newFile)
                } else {
                    contentUri = Uri.parse(uriDownloadFile)
                }
                // The full MIME type, such as "video/mp4", is used here, not the shortened one
                // used for the file extension.
                intent.setDataAndType(contentUri, downloadType)
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
                val builder = NotificationCompat.Builder(context, LauncherUtils.AMS_NOTIFICATION_CHANNEL)
                builder.setContentTitle(title)
                builder.setWhen(System.currentTimeMillis())
                builder.setContentIntent(pendingIntent)
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND)
                builder.setAutoCancel(true)
                builder.setSmallIcon(R.mipmap.ic_launcher)
                builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(NOTIFY_ID, builder.build())
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}

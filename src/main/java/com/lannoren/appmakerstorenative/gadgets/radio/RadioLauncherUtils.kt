/*
 * Builds the ongoing radio-player notification that generatePlayNotification returns for a given
 * playback state. The function makes two service PendingIntents from MediaStreamingService's
 * pause/play and stop intents and attaches them to the custom RemoteViews buttons. It also picks
 * an icon, a status message and action buttons for the state, then finishes the builder as an
 * ongoing, non-cancelling notification. Tapping the notification opens the launch intent through a
 * separate activity PendingIntent.
 */
package com.lannoren.appmakerstorenative.gadgets.radio

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.support.v4.app.NotificationCompat
import android.widget.RemoteViews

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.utils.LauncherUtils

object RadioLauncherUtils : LauncherUtils() {

    const val PLAY_NOTIFICATION_ID = 10

    /**
     * Values for the state argument of generatePlayNotification; STATE_STOP has no branch of its
     * own and falls into the else case.
     */
    const val STATE_LOADING = 1
    const val STATE_PLAY = 2
    const val STATE_PAUSE = 3
    const val STATE_STOP = 4

    /**
     * Any state other than PLAY, LOADING or PAUSE takes the else branch, which adds no action
     * buttons and keeps the default message string.
     */
    fun generatePlayNotification(context: Service, state: Int, radioTitle: String?): Notification {
        val builder = NotificationCompat.Builder(context, LauncherUtils.AMS_MUTED_NOTIFICATION_CHANNEL)
        // Request codes 0 and 1 keep the two service PendingIntents apart, and FLAG_CANCEL_CURRENT
        // replaces any matching earlier one on each rebuild; the same play intent serves both play
        // and pause.
        val playPendingIntent = PendingIntent.getService(context, 0,
                MediaStreamingService.getPausePlayingIntent(context), PendingIntent.FLAG_CANCEL_CURRENT)
        val stopPendingIntent = PendingIntent.getService(context, 1,
                MediaStreamingService.getStopPlayingIntent(context), PendingIntent.FLAG_CANCEL_CURRENT)
        val contentView = RemoteViews(context.packageName, R.layout.notification_radio_gadget)
        contentView.setOnClickPendingIntent(R.id.play, playPendingIntent)
        contentView.setOnClickPendingIntent(R.id.stop, stopPendingIntent)
        val iconResId: Int
        // Only LOADING and PAUSE override this default message.
        var playbackMessageResId = R.string.notification_playing
        when (state) {
            RadioLauncherUtils.STATE_PLAY -> {
                iconResId = R.drawable.ic_media_play
                // While playing, the custom button shows pause, because the shared play intent
                // toggles playback.
                contentView.setImageViewResource(R.id.play, R.drawable.ic_media_pause)
                builder.addAction(R.drawable.ic_media_pause,
                        context.getText(R.string.notification_radio_button_pause), playPendingIntent)
                        .addAction(R.drawable.ic_media_stop,
                                context.getText(R.string.notification_radio_button_stop), stopPendingIntent)
            }
            RadioLauncherUtils.STATE_LOADING -> {
                iconResId = android.R.drawable.stat_sys_download
                playbackMessageResId = R.string.notification_loading
                // Max 0, progress 0 and indeterminate true give a spinner-style bar instead of a
                // percentage.
                builder.setProgress(0, 0, true)
            }
            RadioLauncherUtils.STATE_PAUSE -> {
                iconResId = R.drawable.ic_media_pause
                playbackMessageResId = R.string.notification_paused
                contentView.setImageViewResource(R.id.play, R.drawable.ic_media_play)
                builder.addAction(R.drawable.ic_media_play,
                        context.getText(R.string.notification_radio_button_play), playPendingIntent)
                        .addAction(R.drawable.ic_media_stop,
                                context.getText(R.string.notification_radio_button_stop), stopPendingIntent)
            }
            else -> {
                iconResId = android.R.drawable.ic_media_play
            }
        }
        contentView.setTextViewText(R.id.tvTitle, radioTitle)
        contentView.setTextViewText(R.id.tvDescription, context.getString(playbackMessageResId))
        // The same message is reused as ticker and content text, so the collapsed text matches the
        // custom layout's description.
        val tickerText: CharSequence = context.getString(playbackMessageResId)
        // setOngoing(true) with setAutoCancel(false) keeps the notification from being swiped away
        // or cleared by a tap.
        builder.setTicker(tickerText)
                .setContentText(tickerText)
                .setContentTitle(radioTitle)
                .setSmallIcon(iconResId)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        getLaunchIntent(context), PendingIntent.FLAG_UPDATE_CURRENT))
        // The custom layout is not used while the stream is still loading
        if (state != STATE_LOADING) {
            builder.setContent(contentView)
        }
        return builder.build()
    }
}

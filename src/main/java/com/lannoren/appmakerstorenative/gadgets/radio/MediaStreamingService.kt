/*
 * Plays one MediaPlayer inside a started, unbound service that is driven only by intents. An
 * intent with no action starts a new stream, the pause/play action toggles playback, and the stop
 * action ends the service. The state field holds what the notification shows, and show() changes
 * the field and redraws the notification together. play() puts the service in the foreground with
 * a loading notification before preparing the player. Any player error stops the service, and
 * onDestroy then releases the player and removes the notification.
 */
package com.lannoren.appmakerstorenative.gadgets.radio

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.IBinder

/** Plays a radio stream in the foreground, with the playback notification's play/pause and stop. */
class MediaStreamingService : Service() {
    private var player: MediaPlayer? = null
    private var title: String? = null
    /**
     * Starts as STOP. play() sets it to LOADING, and show() sets it to PLAY or PAUSE.
     */
    private var state = RadioLauncherUtils.STATE_STOP

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // When there is no player, let yields null and also is skipped, so nothing changes.
            // The new state is taken from the old one before show() overwrites it: PLAY becomes
            // PAUSE, and any other state becomes PLAY.
            ACTION_PAUSE_PLAY -> player?.let { if (state == RadioLauncherUtils.STATE_PLAY) it.pause() else it.start() }
                    ?.also { show(if (state == RadioLauncherUtils.STATE_PLAY) RadioLauncherUtils.STATE_PAUSE else RadioLauncherUtils.STATE_PLAY) }
            // stopSelf leads to onDestroy, which releases the player and drops the notification.
            ACTION_STOP -> stopSelf()
            else -> play(intent?.getStringExtra(EXTRA_URL), intent?.getStringExtra(EXTRA_TITLE))
        }
        // The system does not recreate the service with a null intent after killing it. Without
        // this, that null intent would fall into the play branch with no URL.
        return START_NOT_STICKY
    }

    private fun play(url: String?, radioTitle: String?) {
        // Frees any stream already playing, so the service never holds more than one player.
        player?.release()
        title = radioTitle
        // The service goes into the foreground with the new title before the slow network
        // preparation begins.
        startForeground(RadioLauncherUtils.PLAY_NOTIFICATION_ID, RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_LOADING, title))
        state = RadioLauncherUtils.STATE_LOADING
        player = MediaPlayer().apply {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            // Playback starts only once asynchronous preparation has finished, and only then does
            // the notification switch from loading to play.
            setOnPreparedListener { it.start(); show(RadioLauncherUtils.STATE_PLAY) }
            // Returning true marks the error as handled. Stopping the service releases the player
            // in onDestroy.
            setOnErrorListener { _, _, _ -> stopSelf(); true }
            setDataSource(url)
            // Prepares without blocking the main thread while the stream buffers.
            prepareAsync()
        }
    }

    /**
     * The notification is posted with the same id as the foreground one, so it replaces that
     * notification in place.
     */
    private fun show(newState: Int) {
        state = newState
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(RadioLauncherUtils.PLAY_NOTIFICATION_ID, RadioLauncherUtils.generatePlayNotification(this, state, title))
    }

    override fun onDestroy() {
        player?.release()
        player = null
        // Passing true also removes the playback notification.
        stopForeground(true)
        super.onDestroy()
    }

    companion object {
        private const val ACTION_PAUSE_PLAY = "com.lannoren.appmakerstorenative.radio.PAUSE_PLAY"
        private const val ACTION_STOP = "com.lannoren.appmakerstorenative.radio.STOP"
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"

        /** Plays the stream at [url]; tapping a radio gadget starts it (GadgetTransactionImpl). */
        @JvmStatic
        fun getPlayIntent(context: Context, url: String, title: String?): Intent =
                Intent(context, MediaStreamingService::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)

        /**
         * This intent carries only the action. The service acts on whatever player it already
         * holds.
         */
        @JvmStatic
        fun getPausePlayingIntent(context: Context): Intent = Intent(context, MediaStreamingService::class.java).setAction(ACTION_PAUSE_PLAY)

        @JvmStatic
        fun getStopPlayingIntent(context: Context): Intent = Intent(context, MediaStreamingService::class.java).setAction(ACTION_STOP)
    }
}

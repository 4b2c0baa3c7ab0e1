/*
 * Refreshes locally stored gadgets in the background. It fetches the app status, saves it to the
 * default Realm database, asks which gadgets need updating, then downloads each one in parallel on
 * IO threads and writes it back; gadgets keyed "promo" also get their promo content stored. A
 * notification shows while there is work to do. When the chain completes or fails, an optional
 * ResultReceiver passed through start gets RESULT_OK, and the service stops itself. The shared
 * isStopped flag, set by stop, makes steps still in flight skip the notification and the database
 * writes.
 */
package com.lannoren.appmakerstorenative

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.support.v4.app.NotificationCompat

import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.managers.RealmContentManager
import com.lannoren.appmakerstorenative.utils.LauncherUtils

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

class GadgetUpdateService : Service() {

    /**
     * Looked up on first use, which happens on an IO thread inside the update chain.
     */
    private val mApi: LannorenApi by lazy { AMSApplication.get(this).apiComponent.api }
    /**
     * Holds the update subscription so onDestroy can dispose of it.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Only the latest start intent is kept, so a later start call replaces the receiver that
     * sendUpdateResult will notify.
     */
    private var mIntent: Intent? = null
    private var mIsRunning = false

    override fun onCreate() {
        super.onCreate()
        // isStopped lives in the companion and outlives instances, so it is reset here; otherwise
        // a service started after stop would skip every write.
        isStopped = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mIntent = intent
        // Further start calls during a running update only swap mIntent and never launch a second
        // chain.
        if (!mIsRunning) {
            mIsRunning = true
            startUpdating()
        }
        // After the process is killed, the system may recreate the service with a null intent, so
        // mIntent can be null.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        throw UnsupportedOperationException()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the chain does not trigger doOnTerminate, so no result is sent for an update
        // cut short here.
        cancelNotification()
        mCompositeDisposable.clear()
    }

    private fun startUpdating() {
        val disposable = Flowable.fromCallable({ mApi.getAppStatusRequest() })
                .map { appStatusSettings ->
                    Realm.getDefaultInstance().use {
                        RealmContentManager.updateAppStatus(it, appStatusSettings)
                        val updates = RealmContentManager.getWidgetUpdates(it, appStatusSettings)

                        // The notification appears only when at least one gadget needs fetching
                        // and stop has not been called.
                        if (!updates.isEmpty() && !isStopped) {
                            showNotification()
                        }
                        return@map updates
                    }
                }
                .flatMap { Flowable.fromIterable(it) }
                .parallel()
                .runOn(Schedulers.io())
                .map {
                    // Each update entry becomes its own request, which runs concurrently on the IO
                    // rails.
                    val gadget = mApi.getGadget(it.id, null)
                    // The fetched gadget takes its updatedAt from the update entry before it is
                    // stored.
                    gadget.updatedAt = it.updatedAt
                    return@map gadget
                }
                .map { gadget ->
                    if (!isStopped) {
                        // Each rail opens and closes its own Realm, since a Realm instance is
                        // bound to the thread that opened it.
                        Realm.getDefaultInstance().use { realm ->
                            RealmContentManager.addGadgetToRealm(realm, gadget)
                            if (gadget.key == "promo") {
                                // The promo content is fetched and stored on the same IO thread,
                                // using the Realm instance that is already open.
                                updatePromoGadget(realm, gadget.id)
                            }
                        }
                    }
                }
                .sequentialDelayError()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                    // observeOn makes this run on the main thread, and the receiver is told before
                    // the service stops, even when an error ended the chain.
                    sendUpdateResult()
                    stopSelf()
                }
                .doOnError({
                    if (BuildConfig.DEBUG) {
                        it.printStackTrace()
                    }
                })
                .subscribe({}, {}) // a failed update (say, offline) leaves the stored content in place

        mCompositeDisposable.add(disposable)
    }

    private fun showNotification() {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // A fixed ID means repeated calls replace the same notification, and cancelNotification
        // removes it.
        notificationManager.notify(NOTIFICATION_ID, NotificationCompat.Builder(applicationContext, LauncherUtils.GADGETS_UPDATE_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.notification_updating_gadgets))
                .build())
    }

    private fun cancelNotification() {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private fun updatePromoGadget(realm: Realm, id: Long) {
        val promoContent = mApi.getPromoContent(id)
        // An existing row with the same primary key is overwritten rather than duplicated.
        realm.executeTransaction { it.copyToRealmOrUpdate(promoContent) }
    }

    private fun sendUpdateResult() {
        mIntent?.let {
            if (it.hasExtra(UPDATE_RECEIVER)) {
                val resultReceiver = it.getParcelableExtra<ResultReceiver>(UPDATE_RECEIVER)
                resultReceiver?.send(Activity.RESULT_OK, Bundle.EMPTY)
            }
        }
    }

    companion object {
        const val NOTIFICATION_ID = 3

        const val UPDATE_RECEIVER = "com.mobilesapp.appLandBcompany.update_receiver"

        // Set once the service is stopped from outside, so pending gadget updates are skipped
        @Volatile
        private var isStopped = false

        /**
         * The receiver is optional. Without it, the update runs silently.
         */
        fun start(context: Context, resultReceiver: ResultReceiver? = null) {
            val intent = Intent(context, GadgetUpdateService::class.java)
            if (resultReceiver != null) {
                intent.putExtra(UPDATE_RECEIVER, resultReceiver)
            }
            context.startService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, GadgetUpdateService::class.java))
            // This flag is what makes the running chain skip its remaining writes.
            isStopped = true
        }
    }
}

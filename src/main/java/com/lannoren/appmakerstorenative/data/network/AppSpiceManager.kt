/*
 * Runs requests on a fixed thread pool and posts each result or thrown error to its listener on
 * the main thread. start must come before execute, because execute drops requests while no pool
 * exists. shouldStop discards the pool, and an answer that arrives after that is not delivered.
 */
package com.lannoren.appmakerstorenative.data.network

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs requests against the api it was started with, off the main thread, and hands results back on it. */
class AppSpiceManager(private val threads: Int = 4) {
    private var api: LannorenApi? = null
    private var executor: ExecutorService? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    val isStarted: Boolean
        get() = executor != null

    fun start(api: LannorenApi) {
        this.api = api
        if (executor == null) executor = Executors.newFixedThreadPool(threads)
    }

    fun shouldStop() {
        executor?.shutdownNow()
        executor = null
    }

    fun <T> execute(request: BaseRetrofitRequest<out T>, listener: RequestListener<T>?) {
        val executor = executor ?: return
        request.service = api
        executor.execute {
            try {
                val result = request.loadDataFromNetwork()
                // This is checked on the main thread at delivery time, so a stop between loading
                // and posting suppresses the callback.
                mainHandler.post { if (this.executor != null) listener?.onRequestSuccess(result) }
            } catch (e: Throwable) {
                mainHandler.post { if (this.executor != null) listener?.onRequestFailure(e) }
            }
        }
    }
}

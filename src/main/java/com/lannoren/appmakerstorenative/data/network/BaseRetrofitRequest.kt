package com.lannoren.appmakerstorenative.data.network

/** One server call; AppSpiceManager runs [loadDataFromNetwork] off the main thread with its [service] set. */
abstract class BaseRetrofitRequest<T> {
    var service: LannorenApi? = null

    /**
     * Runs on a worker thread and may block; what it throws reaches the listener's
     * onRequestFailure.
     */
    abstract fun loadDataFromNetwork(): T?
}

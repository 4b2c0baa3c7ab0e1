/*
 * Owns a spice manager that is started with the application's API at construction and stopped in
 * onCleared, so it lives as long as the view model. createLog sends one log request without a
 * listener, so its reply is not read.
 */
package com.lannoren.appmakerstorenative.gadgets.notificator

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.network.request.CreateNotificatorLogRequest

/** Writes the gadget's send log on the server. */
class NotificatorLogViewModel(application: Application, private val gadgetId: Long) : AndroidViewModel(application) {
    private val spiceManager = AppSpiceManager(1).apply { start(AMSApplication[application].apiComponent.api) }

    fun createLog(recipients: String? = null, subtype: String) =
            spiceManager.execute(CreateNotificatorLogRequest(gadgetId, recipients, subtype), null)

    override fun onCleared() = spiceManager.shouldStop()

    class Factory(private val application: Application, private val gadgetId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = NotificatorLogViewModel(application, gadgetId) as T
    }
}

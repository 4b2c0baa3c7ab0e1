/*
 * Runs on the IntentService worker thread to fetch the Firebase instance ID token, register it
 * with the backend, and save it locally only after the registration call succeeds.
 */
package com.lannoren.appmakerstorenative.gcm

import android.app.IntentService
import android.content.Intent
import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId

class RegistrationIntentService : IntentService("RegIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        try {
            // Locks on the TAG constant, so overlapping runs in this process cannot interleave
            // register and store.
            synchronized(TAG) {
                val instanceID = FirebaseInstanceId.getInstance()
                val token = instanceID.getToken()
                Log.i(TAG, "GCM Registration Token received: " + (token != null))
                if (token != null) {
                    if (DeviceRegister.registerWithServer(this, token)) {
                        DeviceRegister.storeRegistrationId(this, token)
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are logged and dropped, and nothing new is stored.
            Log.d(TAG, "Failed to complete token refresh", e)
        }

    }

    companion object {
        private const val TAG = "RegIntentService"
    }
}

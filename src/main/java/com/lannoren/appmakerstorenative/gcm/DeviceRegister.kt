/*
 * Keeps this device's push registration token in preferences, tagged with the app version code,
 * and sends that token to the backend as a JSON-RPC "register" request. registerInBackground
 * starts RegistrationIntentService, which gets the token, calls registerWithServer, and calls
 * storeRegistrationId only when that returns true. getRegistrationId hands the token back only
 * while the saved version code still matches the installed one, so an app update makes the stored
 * token read as absent.
 */
package com.lannoren.appmakerstorenative.gcm

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import com.lannoren.appmakerstorenative.AMSApplication
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcRequest
import com.lannoren.appmakerstorenative.data.entity.rpc.JsonRpcResponse
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter

import java.util.UUID

object DeviceRegister {
    private const val TAG = "DeviceRegister"

    const val STATUS_EXTRA = "Status"

    const val UNREGISTERED_STATUS = 3
    const val REGISTRATION_TIMEOUT = 3000
    private const val PROPERTY_REG_ID = "registration_id"
    private const val PROPERTY_APP_VERSION = "appVersion"
    private const val REGISTER_PATH = " http://backend.example/pm_api/gcm_registration"

    private const val UNREGISTER_PATH = " http://backend.example/pm_api/gcm_registration"
    private const val SERVICE_URL = " http://backend.example"


    /**
     * Returns true whenever makeRequest finishes without throwing; any exception becomes false, so
     * the caller saves the token only after a request that did not throw.
     */
    internal fun registerWithServer(context: Context, deviceRegistrationID: String): Boolean {
        try {
            makeRequest(context, deviceRegistrationID)
            Log.d(TAG, "registerWithServer null resp: ")
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.w(TAG, "Registration error " + ex.message)
            return false
        }

    }

    fun getRegistrationId(context: Context): String {
        val prefs = Prefs.get(context)
        var registrationId = prefs.getString(PROPERTY_REG_ID, "")
        // An empty string is the single "no usable registration" result, used both here and for a
        // version mismatch.
        if (registrationId.length == 0) {
            Log.i(TAG, "Registration not found.")
            return ""
        }
        // The MIN_VALUE default makes a token saved without a version compare unequal to a normal
        // version code.
        val registeredVersion = prefs.getInt(
            PROPERTY_APP_VERSION,
            java.lang.Integer.MIN_VALUE
        )
        val currentVersion = getAppVersion(context)
        // For example, a token saved at version 12 and read after an update to 13 returns "" here.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.")
            return ""
        }
        return registrationId

    }

    /**
     * Looks up this app's own package, so the NameNotFoundException case is rewrapped as an
     * unchecked RuntimeException rather than handled.
     */
    private fun getAppVersion(context: Context): Int {
        try {
            val packageInfo = context.packageManager
                .getPackageInfo(context.packageName, 0)
            return packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            throw RuntimeException("Could not get package name: $e")
        }

    }


    fun registerInBackground(context: Context) {
        context.startService(Intent(context, RegistrationIntentService::class.java))
    }


    fun storeRegistrationId(context: Context, regId: String) {
        val appVersion = getAppVersion(context)
        Log.i(TAG, "Saving regId on app version $appVersion")
        val prefs = Prefs.get(context)
        // The token and the version it belongs to are written in one editor, and apply() commits
        // them asynchronously.
        prefs.edit().putString(PROPERTY_REG_ID, regId).putInt(PROPERTY_APP_VERSION, appVersion).apply()

    }


    private fun makeRequest(context: Context, deviceRegistrationID: String): JsonRpcResponse {

        val params = HashMap<String, String>()
        params.put("registration_id", deviceRegistrationID)
        params.put("viewuid", "YOUR_VIEW_UID")


        val androidId = AndroidIdDeviceParameter.generateAndroidId(context)
        // The udid parameter is sent only when an Android ID could be produced.
        if (androidId != null) {
            params.put("udid", androidId)
        }



        val api = AMSApplication.get(context).apiComponent.api
        val request = JsonRpcRequest("register")
        // The id is a random UUID folded to an Int by hashCode, so it may be negative.
        request.id = UUID.randomUUID().hashCode()
        request.params = params


        return api.registerForPushes(request)
    }
}

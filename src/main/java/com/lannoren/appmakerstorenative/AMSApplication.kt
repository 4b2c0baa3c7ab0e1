/*
 * Sets up the process at start (Realm, notification channels, device registration) and lazily
 * builds the REST clients that screens reach through AMSApplication[context]. Each client adds an
 * Authorization header "Bearer <token>" to a request only while UserToken holds a static token.
 */
package com.lannoren.appmakerstorenative

import android.app.Application
import android.content.Context
import com.lannoren.appmakerstorenative.data.network.LannorenApi
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import com.lannoren.appmakerstorenative.gcm.DeviceRegister
import com.lannoren.appmakerstorenative.utils.LauncherUtils
import io.realm.Realm
import retrofit.RestAdapter

class AMSApplication : Application() {

    val apiComponent by lazy { ApiComponent(getString(R.string.api_endpoint)) }

    override fun onCreate() {
        super.onCreate()
        // Realm is initialised before the other start-up steps, so later Realm.getDefaultInstance
        // calls in the process find it ready.
        Realm.init(this)
        LauncherUtils.createNotificationChannels(this)
        DeviceRegister.registerInBackground(this)
    }

    /** The server's endpoint is a setting: the system property `lannoren.api` or the string `api_endpoint`. */
    class ApiComponent(defaultEndpoint: String) {
        private val endpoint = System.getProperty("lannoren.api", defaultEndpoint)

        val api: LannorenApi = create(endpoint)
        val secureApi: LannorenApi = create(endpoint)

        /**
         * The interceptor reads the token on each request, not when the client is built, so a
         * login or logout after creation applies to the next call.
         */
        private fun create(url: String): LannorenApi = RestAdapter.Builder()
                .setEndpoint(url)
                .setRequestInterceptor { request -> UserToken.getStaticToken()?.let { request.addHeader(TOKEN_HEADER, "Bearer $it") } }
                .build()
                .create(LannorenApi::class.java)
    }

    companion object {
        const val TOKEN_HEADER = "Authorization"

        /**
         * Throws ClassCastException when the application object is not an AMSApplication; Java
         * callers write AMSApplication.get(context).
         */
        @JvmStatic
        operator fun get(context: Context): AMSApplication = context.applicationContext as AMSApplication
    }
}

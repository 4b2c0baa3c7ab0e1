package com.lannoren.appmakerstorenative.managers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.lannoren.appmakerstorenative.data.entity.AppCredentials

/** Facebook sign-in through the served SDK, set up with the app id from the server's credentials. */
class FacebookManager(private val context: Context?) {
    /**
     * Created on first use. That happens only after the SDK is seen to be initialised.
     */
    private val callbackManager by lazy { CallbackManager.Factory.create() }

    fun hasActiveAppId(): Boolean = FacebookSdk.isInitialized() && !FacebookSdk.getApplicationId().isNullOrEmpty()

    /** Sets the SDK up once the stored credentials carry a Facebook app id. */
    fun init() {
        val appId = AppCredentials.getInstance()?.facebookAppId
        // Returns early without a context or an app id, or when the SDK already has one. Repeated
        // calls therefore set nothing up twice.
        if (context == null || appId.isNullOrEmpty() || hasActiveAppId()) return
        // The id is set before sdkInitialize so the SDK starts with the server's id.
        FacebookSdk.setApplicationId(appId)
        FacebookSdk.sdkInitialize(context.applicationContext)
    }

    /** The tracker hears of the token that the login started here brings. */
    fun startTracking(fragment: Fragment, tracker: AccessTokenTracker) {
        // Tracking starts before login so the token the login brings is not missed.
        tracker.startTracking()
        LoginManager.getInstance().logInWithReadPermissions(fragment, listOf("public_profile", "email"))
    }

    fun deliverActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If the SDK was never set up, the result is dropped.
        if (FacebookSdk.isInitialized()) callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /** Ends the Facebook session, where the SDK was ever set up. */
        @JvmStatic
        fun logout(context: Context) {
            if (FacebookSdk.isInitialized()) LoginManager.getInstance().logOut()
        }

        /** The signed-in Facebook user's name, e-mail and gender. */
        @JvmStatic
        fun getUserInfo(callback: GraphRequest.GraphJSONObjectCallback) {
            val request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), callback)
            request.parameters = Bundle().apply { putString("fields", "first_name,last_name,email,gender") }
            request.executeAsync()
        }

        @JvmStatic
        fun getUserPictureURL(): String? = AccessToken.getCurrentAccessToken()?.let {
            "https://graph.facebook.com/${it.userId}/picture?type=large"
        }
    }
}

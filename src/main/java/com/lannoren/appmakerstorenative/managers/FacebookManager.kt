package com.lannoren.appmakerstorenative.managers

import android.content.Context
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager

class FacebookManager(private val context: Context?) {
    companion object {
        /** Ends the Facebook session, where the SDK was ever set up. */
        @JvmStatic
        fun logout(context: Context) {
            if (FacebookSdk.isInitialized()) LoginManager.getInstance().logOut()
        }
    }
}

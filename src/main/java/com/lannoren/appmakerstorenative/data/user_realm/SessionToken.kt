package com.lannoren.appmakerstorenative.data.user_realm

/** The shop's cart session ("api_session_token"), handed out by the server with the first cart call. */
object SessionToken {
    /**
     * Held in memory only, so a new process starts without a cart session.
     */
    private var sessionToken: String? = null

    @JvmStatic
    fun getSessionToken(): String? = sessionToken

    @JvmStatic
    fun setSessionToken(token: String?) {
        sessionToken = token
    }

    @JvmStatic
    fun clearSessionToken() {
        sessionToken = null
    }

    @JvmStatic
    fun clearStaticToken() = clearSessionToken()
}

/*
 * Reports whether this build's application ID equals one of two fixed IDs, so shared code can
 * branch for those particular app builds.
 */
package com.lannoren.appmakerstorenative.utils

import com.lannoren.appmakerstorenative.BuildConfig

object CustomAppVerifier {
    fun isWeGou() : Boolean {
        if(BuildConfig.APPLICATION_ID == "pro.pifagou.appWeGou"){
            return true
        } else {
            return false
        }
    }

    fun isSushiPanda() : Boolean {
        if(BuildConfig.APPLICATION_ID == "com.lannoren.appSushiPanda"){
            return true
        } else {
            return false
        }
    }
}

/*
 * Gives the app-private SharedPreferences file named gcm_prefs for a context.
 */
package com.lannoren.appmakerstorenative.gcm

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    fun get(context: Context): SharedPreferences = context.getSharedPreferences("gcm_prefs", Context.MODE_PRIVATE)
}

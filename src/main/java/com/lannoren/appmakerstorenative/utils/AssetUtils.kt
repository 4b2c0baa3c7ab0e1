/*
 * Reads a whole asset file into a string, closing the reader afterwards.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context

object AssetUtils {
    @JvmStatic
    fun readAssetToString(context: Context, fileName: String): String =
            context.assets.open(fileName).bufferedReader().use { it.readText() }
}

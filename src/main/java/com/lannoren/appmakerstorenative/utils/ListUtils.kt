/*
 * Treats a null collection as empty, also for Java callers.
 */
package com.lannoren.appmakerstorenative.utils

object ListUtils {
    @JvmStatic
    fun isEmpty(list: Collection<*>?): Boolean = list == null || list.isEmpty()
}

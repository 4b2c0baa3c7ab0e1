package com.lannoren.appmakerstorenative.utils

object ListUtils {
    @JvmStatic
    fun isEmpty(list: List<*>?): Boolean = list == null || list.isEmpty()
}

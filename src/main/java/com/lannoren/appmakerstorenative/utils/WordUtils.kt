package com.lannoren.appmakerstorenative.utils

object WordUtils {
    /** The text with its first letter in upper case. */
    @JvmStatic
    fun capitalize(s: String): String = s.replaceFirstChar { it.titlecase() }
}

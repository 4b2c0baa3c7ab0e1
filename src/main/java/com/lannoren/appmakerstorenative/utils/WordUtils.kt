package com.lannoren.appmakerstorenative.utils

/**
 * Only the first character changes: "hello world" gives "Hello world".
 */
object WordUtils {
    /** The text with its first letter in upper case. */
    @JvmStatic
    fun capitalize(text: String): String = text.replaceFirstChar { it.titlecase() }
}

package com.lannoren.appmakerstorenative.utils

import java.util.Locale

object TimeUtils {
    /** "hh:mm:ss" of a duration. */
    @JvmStatic
    fun convertMillisToTimerString(millis: Long): String {
        val s = millis / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }
}

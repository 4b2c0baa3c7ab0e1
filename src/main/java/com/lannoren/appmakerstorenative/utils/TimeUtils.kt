package com.lannoren.appmakerstorenative.utils

import java.util.Locale

object TimeUtils {
    /** "hh:mm:ss", with the days in front when there are any ("2d 03:04:05"). */
    @JvmStatic
    fun convertMillisToTimerString(millis: Long): String {
        val seconds = millis / 1000
        val days = seconds / 86400
        val time = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60)
        return if (days > 0) "${days}d $time" else time
    }
}

package com.lannoren.appmakerstorenative.utils

object TimeUtils {
    /** A duration as hours, minutes and seconds: 3723000 gives "01:02:03". */
    @JvmStatic
    fun convertMillisToTimerString(millis: Long): String {
        val seconds = millis / 1000
        // Hours are not wrapped, so 100 hours shows as "100:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}

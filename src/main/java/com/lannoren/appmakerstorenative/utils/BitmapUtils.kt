package com.lannoren.appmakerstorenative.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils

object BitmapUtils {
    /** The picture at path, scaled to fill width x height and cropped to it; null if it can't be read. */
    @JvmStatic
    fun resizeAndCrop(path: String?, width: Int, height: Int): Bitmap? {
        // A null path and an unreadable file both give null.
        val bitmap = path?.let { BitmapFactory.decodeFile(it) } ?: return null
        return ThumbnailUtils.extractThumbnail(bitmap, width, height)
    }
}

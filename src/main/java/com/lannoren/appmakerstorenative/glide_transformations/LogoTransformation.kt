/*
 * A Glide bitmap transformation that only ever shrinks the logo, so it fits the output size whole.
 */
package com.lannoren.appmakerstorenative.glide_transformations

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

/** Fits the logo inside the view, whole, keeping its proportions. */
class LogoTransformation(context: Context?) : BitmapTransformation(context) {
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The smaller ratio, capped at 1, fits both sides without enlarging: a 400x200 logo for
        // 200x200 gives 0.5, so 200x100.
        val scale = minOf(outWidth.toFloat() / toTransform.width, outHeight.toFloat() / toTransform.height, 1f)
        if (scale == 1f) return toTransform
        return Bitmap.createScaledBitmap(toTransform, (toTransform.width * scale).toInt().coerceAtLeast(1), (toTransform.height * scale).toInt().coerceAtLeast(1), true)
    }

    /**
     * A fixed id, as the result depends on no settings of its own.
     */
    override fun getId(): String = "LogoTransformation"
}

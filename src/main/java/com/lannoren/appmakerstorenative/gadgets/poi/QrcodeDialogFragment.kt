/*
 * Turns the string passed to newInstance into a QR code and shows it as a square bitmap inside a
 * dialog. The string is read from the arguments each time the view is created, so it is rebuilt
 * the same way after the fragment is recreated.
 */
package com.lannoren.appmakerstorenative.gadgets.poi

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Shows a text (an order's code) as a QR code. */
class QrcodeDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The encoder is asked for a 256 by 256 matrix, so each matrix cell maps to exactly one
        // bitmap pixel in the loop below.
        val matrix = QRCodeWriter().encode(arguments?.getString(ARG_URL) ?: "", BarcodeFormat.QR_CODE, SIZE, SIZE)
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.RGB_565)
        // Set pixel by pixel: 256 × 256 = 65,536 calls, with a true cell painted black and a false
        // cell white.
        for (x in 0 until SIZE) for (y in 0 until SIZE) bitmap.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
        return ImageView(activity).apply { id = android.R.id.icon; setImageBitmap(bitmap) }
    }

    companion object {
        private const val ARG_URL = "url"
        private const val SIZE = 256

        /**
         * The text is stored in the arguments rather than in a field, because the framework
         * recreates the fragment through its no-argument constructor.
         */
        fun newInstance(url: String?): DialogFragment = QrcodeDialogFragment().apply { arguments = Bundle().apply { putString(ARG_URL, url) } }
    }
}

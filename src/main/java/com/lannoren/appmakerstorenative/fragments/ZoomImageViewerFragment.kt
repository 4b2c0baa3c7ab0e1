/*
 * Shows a single remote image at full resolution in a pinch-zoomable view, hosted in
 * ThemedActivity through start(). The image URL and the optional title travel as fragment
 * arguments. Glide loads the bitmap without downscaling and reports to one listener, which hides
 * the progress bar on both success and failure.
 */
package com.lannoren.appmakerstorenative.fragments

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.utils.Toaster
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import it.sephiroth.android.library.imagezoom.ImageViewTouch

class ZoomImageViewerFragment : BaseAppFragment() {
    private lateinit var progressBar: ProgressBar
    /**
     * Both callbacks return false, leaving Glide to finish its default handling of the target; the
     * listener only hides the progress bar and, on error, shows a toast.
     */
    private val mRequestListener = object : RequestListener<String, Bitmap> {
        override fun onException(e: Exception, model: String, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
            Toaster.showLong(activity, R.string.error_request_error)
            progressBar.visibility = View.GONE
            return false
        }

        override fun onResourceReady(resource: Bitmap, model: String, target: Target<Bitmap>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
            progressBar.visibility = View.GONE
            return false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_zoom_image_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        val ivPicture: ImageViewTouch = view.findViewById(R.id.ivPicture)
        // progressBar must be assigned before loadPicture, because the request listener uses this
        // lateinit field.
        progressBar = view.findViewById(R.id.progressBar)
        loadPicture(ivPicture)
    }

    private fun loadPicture(ivPicture: ImageViewTouch) {
        val imageUrl = arguments?.getString(ARG_IMAGE_URL)
        // SIZE_ORIGINAL keeps the image at its source size rather than the view size, so zooming
        // has full detail to show; Glide.with(this) ties the request to this fragment's lifecycle.
        Glide.with(this).load(imageUrl).asBitmap().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .listener(mRequestListener).into(ivPicture)
    }

    private fun initTitle() {
        val title = arguments?.getString(ARG_TITLE)
        // A null or empty title leaves the action bar title unchanged.
        if (!title.isNullOrEmpty()) {
            ActionBarUtils.setTitle(activity, title)
        }
    }

    companion object {
        private const val ARG_IMAGE_URL = "arg_image_url"
        private const val ARG_TITLE = "arg_title"

        fun start(context: Context, imageUrl: String, title: String? = null) {
            val args = Bundle()
            args.putString(ARG_IMAGE_URL, imageUrl)
            args.putString(ARG_TITLE, title)
            val className = ZoomImageViewerFragment::class.java.name
            context.startActivity(ThemedActivity.getStartIntent(context, className, args))
        }
    }
}

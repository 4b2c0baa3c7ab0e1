/*
 * Shows one blog post, found in Realm by parentId, in a WebView by filling the placeholders of a
 * bundled HTML template with the post body, an optional image tag and, when comments are allowed,
 * a comments snippet. onViewCreated sets up the WebView first (JavaScript, multiple windows, a
 * chrome client that drives the progress bar) and only then calls initViews, so the page loads
 * into a view that is already set up. Links go to the external-link client from WebViewUtils.
 * Windows the page asks to open go to FacebookPopupChromeClient, which shows each one in a dialog
 * with its own WebView.
 */
package com.lannoren.appmakerstorenative.gadgets.blog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBlogItem
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment
import com.lannoren.appmakerstorenative.utils.AssetUtils
import com.lannoren.appmakerstorenative.utils.WebViewUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import com.lannoren.appmakerstorenative.view.CustomWebView
import com.lannoren.appmakerstorenative.view.ThemedProgressBar

import java.io.IOException
import java.lang.ref.WeakReference

class BlogContentFragment : BaseRealmGadgetFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gadget_blog_content, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Settings are applied to the WebView inside the CustomWebView wrapper, while initViews
        // loads the page through the wrapper itself.
        view.findViewById<CustomWebView>(R.id.webViewComments).webView.apply {
            settings.apply {
                javaScriptEnabled = true
                setAppCacheEnabled(true)
                javaScriptCanOpenWindowsAutomatically = true
                // Multiple-window support plus automatic window opening are what let the page's
                // window-open requests reach onCreateWindow below.
                setSupportMultipleWindows(true)
            }
            webViewClient = WebViewUtils.OpenLinkExternalWebViewClient(activity)
            // activity!! throws if the fragment is detached at this point; the client itself keeps
            // only a weak reference.
            webChromeClient = object : FacebookPopupChromeClient(activity!!) {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // At 100 the load is done and the bar hides; any lower value shows it with
                    // that value, so 40 gives a visible bar at 40. The fragment's view is looked
                    // up on each call, and the safe calls skip the update once that view is gone.
                    if (newProgress == 100) {
                        this@BlogContentFragment.view?.findViewById<ThemedProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    } else {
                        this@BlogContentFragment.view?.findViewById<ThemedProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                        this@BlogContentFragment.view?.findViewById<ThemedProgressBar>(R.id.progressBar)?.progress = newProgress
                    }
                }
            }
            // mixedContentMode and setAcceptThirdPartyCookies exist only from API 21, so older
            // devices keep the defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            }
        }

        initViews()
    }

    /**
     * If no post has an id equal to parentId, nothing is loaded and the action bar title is left
     * unchanged.
     */
    private fun initViews() {
        val blogItem = realm.where(RealmBlogItem::class.java)
            .equalTo("id", parentId)
            .findFirst()

        if (blogItem != null) {
            val displayComments = blogItem.isCommentsAllowed
            val body = blogItem.body
            val title = blogItem.title
            val image = blogItem.originalPhoto

            try {
                val html = AssetUtils.readAssetToString(activity!!, "blog-item.html")
                var comments = ""
                // The same URL is both the {url} value in the comments snippet and the page's base
                // URL; a parentId of 7 gives a URL ending in #blog-7.
                val url = "http://blog.example/appm/placeholder-app-id/#blog-" + parentId
                if (displayComments) {
                    comments = AssetUtils.readAssetToString(activity!!, "facebook-comments.html")
                        .replace("{url}", url)
                }

                var imageHtml = ""
                // The image URL is HTML-escaped before it goes into the src attribute; a null or
                // empty image turns {image} into an empty string.
                if (!TextUtils.isEmpty(image)) {
                    imageHtml = "<img alt=\"Post image\" src=\"" + TextUtils.htmlEncode(image) + "\">"
                }

                // A null body becomes an empty string, and {comments} becomes empty when comments
                // are not allowed.
                view!!.findViewById<CustomWebView>(R.id.webViewComments).loadDataWithBaseUrl(url, html.replace("{text}", body ?: "").replace("{image}", imageHtml).replace("{comments}", comments))
            } catch (e: IOException) {
                e.printStackTrace()
            }

            ActionBarUtils.setTitle(activity, title)
        }
    }

    // Opens pop-up windows requested by the page in a dialog with its own WebView
    open class FacebookPopupChromeClient(context: Context) : WebChromeClient() {
        /**
         * Once the referenced context has been collected, onCreateWindow returns false and no
         * popup is opened.
         */
        private val mContextRef: WeakReference<Context> = WeakReference(context)

        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val context = mContextRef.get()
            return if (context != null) {
                val dialog = Dialog(context)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val dialogRoot = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                    .inflate(R.layout.fragment_gadget_blog_dialog_popup, null)
                val webView = dialogRoot.findViewById<WebView>(com.mobilesapp.appLandBcompany.R.id.webView).apply {
                    settings.apply {
                        saveFormData = false
                    }
                    dialogRoot.findViewById<ImageButton>(android.R.id.button1).setOnClickListener { dialog.dismiss() }
                    webViewClient = object : WebViewClient() {}
                    settings.javaScriptEnabled = true
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    // When the popup page closes its own window, the dialog is dismissed.
                    webChromeClient = object : WebChromeClient() {
                        override fun onCloseWindow(window: WebView) {
                            dialog.dismiss()
                        }
                    }
                }
                dialog.setContentView(dialogRoot)
                (resultMsg.obj as WebView.WebViewTransport).webView = webView
                // The new WebView must be put into the WebViewTransport before the message is
                // sent, because sending it is what binds that WebView to the requested window.
                resultMsg.sendToTarget()
                dialog.show()
                true
            } else {
                false
            }
        }

        override fun onCloseWindow(window: WebView) {
            super.onCloseWindow(window)
        }

        companion object
    }
}

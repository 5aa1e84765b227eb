/*
 * A WebView subclass that sets up JavaScript, DOM storage, cookies and viewport options when
 * built, and reports page events to a Callback. The callback is read from the hosting Context when
 * the view joins a window and cleared on detach, so events fired while detached are dropped by the
 * null-safe calls. Page start and finish become loading and content states, main-frame network and
 * HTTP failures become error states, each URL override is reported through redirect while the view
 * still loads it, and file chooser requests go to uploadFiles.
 */
package com.ma.webviewlib

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient

class WebView @JvmOverloads constructor(context: Context,
                   attrs: AttributeSet? = null,
                   defStyleAttr: Int = 0
) : android.webkit.WebView(context, attrs, defStyleAttr) {

    /**
     * Null while the view is detached; every client hook uses a safe call, so nothing is delivered
     * then.
     */
    var callback: Callback? = null

    init {
        overScrollMode = android.view.View.OVER_SCROLL_ALWAYS
        setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Appends a client marker to the default user agent so servers can tell this app's
        // requests apart.
        settings.userAgentString += " MobileAppClient/Android/0.9"
        Log.i("TEST2", "user agent = ${settings.userAgentString}")
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        isFocusableInTouchMode = true
        // This is a static switch, so it enables remote debugging for every WebView in the
        // process.
        setWebContentsDebuggingEnabled(true)

        // mixedContentMode and setAcceptThirdPartyCookies exist only from API 21; with NEVER_ALLOW
        // an HTTPS page will not load HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            CookieManager.getInstance().apply {
                setAcceptThirdPartyCookies(this@WebView, true)
                setAcceptCookie(true)
            }
        }

        // Each getter creates a fresh client object, and each is read once here.
        webViewClient = customWebViewClient
        webChromeClient = customChromeClient
        Log.e("TEST","init")
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Precondition: the Context must implement Callback, otherwise the cast throws
        // ClassCastException on attach.
        callback = context as Callback
    }



    /**
     * The callback is cleared before super runs.
     */
    override fun onDetachedFromWindow() {
        callback = null
        super.onDetachedFromWindow()
    }

    private val customWebViewClient: WebViewClient
        get() {
            return object : WebViewClient() {

                override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Log.e("TEST","onPageStarted")
                    callback?.showLoadingState()
                }

                override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.e("TEST","onPageFinished")
                    callback?.showContentState()
                }



                /**
                 * Older overload used on platforms before the request-based variant; it only logs
                 * and never notifies the callback.
                 */
                override fun onReceivedError(
                    view: android.webkit.WebView,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    Log.e("TEST","onReceivedError:Deprecated")
                    Log.e(this.javaClass.name, "onReceivedError:Deprecated: $errorCode")
                    super.onReceivedError(view, errorCode, description, failingUrl)
                }

                override fun onReceivedError(view: android.webkit.WebView, request: WebResourceRequest, error: WebResourceError) {
                    Log.e("TEST","onReceivedError")
                    Log.e("onReceivedError", request.toString())
                    Log.e("onReceivedError", error.toString())
                    // Only main-frame failures reach the callback; a broken image or script is
                    // ignored, and a null current URL is passed as an empty string.
                    if (request.isForMainFrame) {
                        callback?.showError(view.url?:"")
                        Log.e("onReceivedError", "showError")

                    }

                    super.onReceivedError(view, request, error)
                }

                override fun onReceivedHttpError(view: android.webkit.WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                    // The status is passed as text, so a 404 for the main document arrives as
                    // "404".
                    if (request.isForMainFrame) {
                        callback?.showErrorStatusCode(view.url, errorResponse.statusCode.toString())
                    }
                    super.onReceivedHttpError(view, request, errorResponse)
                }

                /**
                 * Returning false lets the WebView load the URL itself; the callback is only told
                 * about the navigation.
                 */
                override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String): Boolean {

                    Log.e("shouldOverrideUrl", url)
                    Log.e("TEST","uploadFiles:"+url)
                    callback?.redirect(url)

                    return false
                }

            }
        }



    private val customChromeClient: WebChromeClient
        get() {
            return object : WebChromeClient() {
                override fun onShowFileChooser(
                    webView: android.webkit.WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    // Returning true claims the request, so filePathCallback must later receive a
                    // value or null from the Callback; with no callback attached it is never
                    // answered.
                    callback?.uploadFiles(filePathCallback)
                    Log.e("TEST","uploadFiles")
                    return true
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    Log.e("TEST","onConsoleMessage:"+consoleMessage.message())
                    // The default result lets the platform handle the message as usual after it is
                    // logged.
                    return super.onConsoleMessage(consoleMessage)
                }
            }
        }

    /**
     * Implemented by the hosting Context; its methods are called from the WebView clients above.
     */
    interface Callback {
        fun showLoadingState()
        fun showContentState()
        fun showError(url: String?)
        fun showErrorStatusCode(url: String?, code:String)
        fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>?)
        fun redirect(url: String)
    }

 }

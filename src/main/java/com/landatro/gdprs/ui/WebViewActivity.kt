/*
 * Shows a consent page in a WebView before starting the host app, and skips it once consent has
 * been stored. onCreate first restores the builder's settings if needed. It then either starts the
 * app at once or loads a consent URL built from the device country and the network operator. The
 * page reports back through the JavaScript object "Android": accept stores flags and starts the
 * app, while decline only shows a message. The WebView callbacks switch among the progress bar,
 * the page and the error layout, and hasError keeps an error visible until a new load begins.
 */
package com.landatro.gdprs.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import com.google.android.material.snackbar.Snackbar
import com.ma.loader.Loader
import com.ma.webviewlib.WebView
import com.landatro.gdprs.GDPRSBuilder
import com.landatro.gdprs.R
import com.landatro.gdprs.js.GdprsCallback
import com.landatro.gdprs.js.JavascriptInterface
import com.landatro.gdprs.tools.GDPRS_TAG
import com.neovisionaries.i18n.CountryCode
import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : com.landatro.webviewactivity.WebViewActivity(), WebView.Callback, GdprsCallback {

    // Set by both error handlers and cleared only by loadingState, so a late showContentState
    // cannot hide an error.
    private var hasError: Boolean = false
    // Shared by the refresh button and the error handlers. removeCallbacksAndMessages(null)
    // cancels any pending delayed reveal.
    private val handler: Handler by lazy { Handler() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (GDPRSBuilder.appIntent == null) // restored in a new process: the builder's settings come from the intent
            GDPRSBuilder.init(intent.getParcelableExtra<Intent>("appIntent")!!, intent.getStringExtra("url")!!)
                .setLoader(intent.getSerializableExtra("loader") as Loader.Type)
        setContentView(R.layout.activity_web_view)

        if (GDPRSBuilder.loader == null)
            Log.e(GDPRS_TAG, "Loader type = null")
        // The layout must contain this view. The loader type must be set by now, or the next line
        // throws.
        val loader: Loader = findViewById(R.id.progress_bar)!!
        loader.setLoaderType(GDPRSBuilder.loader!!)

        loadingState()

        btn_refresh.setOnClickListener {
            // Cancels an earlier reveal, so repeated taps leave only one pending. If an error
            // arrives within the second, its handler cancels this one too and the error stays
            // shown.
            handler.removeCallbacksAndMessages(null)
            web.reload()
            // Show the page again after a short delay
            handler.postDelayed({
                layout_no_internet.visibility = View.INVISIBLE
                web.visibility = View.VISIBLE
                progress_bar.visibility = View.GONE
            }, 1000L)
        }

        val prefs: SharedPreferences = getSharedPreferences(
            "local",
            Context.MODE_PRIVATE
        )

        // The flag is written only by acceptGDPR, so after one acceptance every later launch goes
        // straight to the app.
        if (prefs.getBoolean("gdprWasOpened", false)) {
            //skip dialog
            startApp()
        } else {

            val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            val mno = telephonyManager.networkOperatorName
            val locale = resources.configuration.locale
            // For a German locale, isO3Country gives "DEU", which maps to alpha-2 "DE" and becomes
            // "de".
            val code = CountryCode.getByCodeIgnoreCase(
                locale.isO3Country.toLowerCase()
            )?.alpha2
                ?.toLowerCase().orEmpty() // a locale without a country sends an empty language

            if (GDPRSBuilder.url == null)
                Log.e(GDPRS_TAG, "URL = null")

            // For an operator named "Some Net" this yields the base URL plus
            // "gdpr-s?language=de&mno=Some_Net". The base URL must end with a slash.
            val gdprsUrl =
                GDPRSBuilder.url + "gdpr-s?language=" + code + "&mno=" + mno.replace(" ", "_")

            Log.d(GDPRS_TAG, gdprsUrl)
            // Registered before loading, so the page can call Android.acceptGDPR() and the other
            // methods.
            web.addJavascriptInterface(JavascriptInterface(this), "Android")
            web.loadUrl(gdprsUrl)
        }
    }

    override fun onBackPressed() {
        if (web.canGoBack()) {
            web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // Shows the progress bar while the new URL loads. The reset hasError lets the next
    // showContentState reveal the page.
    override fun redirect(url: String) {
        web.loadUrl(url)
        loadingState()
    }

    override fun showContentState() {
        if (!hasError) {
            progress_bar.visibility = View.GONE
            web.visibility = View.VISIBLE
            layout_no_internet.visibility = View.INVISIBLE
        }
    }

    // Unlike showError, this hides the refresh button, so a server error offers no retry.
    override fun showErrorStatusCode(url: String?, code: String) {
        Log.d("TEST_LIB", "showErrorStatusCode")
        hasError = true
        handler.removeCallbacksAndMessages(null)
        progress_bar.visibility = View.GONE
        web.visibility = View.INVISIBLE
        layout_no_internet.visibility = View.VISIBLE
        error_img.setImageResource(R.drawable.ic_circle_alert)
        tv_no_internet.setText(R.string.server_error_message)
        btn_refresh.visibility = View.GONE
    }

    override fun showError(url: String?) {
        Log.d("TEST_LIB", "ShowError")
        hasError = true
        handler.removeCallbacksAndMessages(null)
        progress_bar.visibility = View.GONE
        web.visibility = View.INVISIBLE
        layout_no_internet.visibility = View.VISIBLE
        error_img.setImageResource(R.drawable.img_no_internet_connection)
        tv_no_internet.setText(R.string.no_internet_message)
        btn_refresh.visibility = View.VISIBLE

    }

    override fun showLoadingState() {
        loadingState()
    }

    override fun uploadFiles(filePathCallback: ValueCallback<Array<Uri>>?) {
        uploadFilesAct(filePathCallback)
    }

    private fun loadingState() {
        hasError = false
        progress_bar.visibility = View.VISIBLE
        web.visibility = View.GONE
        layout_no_internet.visibility = View.INVISIBLE
    }

    // Stores both flags asynchronously through apply and then leaves this screen, so the consent
    // page is not shown again.
    override fun acceptGDPR() {
        val prefs: SharedPreferences = getSharedPreferences(
            "local",
            Context.MODE_PRIVATE
        )
        val editor = prefs.edit()
        editor.putBoolean("first_launch", false)
        editor.putBoolean("gdprWasOpened", true)
        editor.apply()

        startApp()
    }

    // The user stays on the consent page and can still accept.
    override fun declineGDPR() {
        Snackbar.make(web, R.string.decline_gdpr, Snackbar.LENGTH_LONG).show()
    }

    override fun didShowAdv() {
        GDPRSBuilder.setMessage("didShowAdv")
    }

    override fun didShowGDPR() {
        GDPRSBuilder.setMessage("didShowGDPR")
    }

    // finish removes this activity, so pressing back in the app does not return to the consent
    // page.
    private fun startApp() {
        startActivity(GDPRSBuilder.appIntent)
        finish()
    }
}

/*
 * Drives the consent screen under Robolectric after opening it the way the splash does, through
 * GDPRSBuilder with a game intent, a base URL and the card loader. Tests act as the page would,
 * calling the JavaScript interface registered as Android, or call the WebViewClient and
 * WebChromeClient the activity installed. They then check views, preferences, started activities
 * and loaded URLs. Within one test, a second open() sees the preferences the first screen wrote.
 */
package com.landatro.gdprs.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garbetra.R
import com.landatro.gdprs.GDPRSBuilder
import com.landatro.gdprs.js.JavascriptInterface
import com.ma.loader.Loader
import com.ma.loader.Ring
import com.unity3d.player.UnityPlayerActivity
import kotlinx.android.synthetic.main.activity_web_view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplay
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val base = "https://gateway.example/rd2/5t6hk/"
    /**
     * Collects, in order, each event name handed to the sendEvent function.
     */
    private val events = mutableListOf<String>()

    // As SplashActivity.check() opens the consent screen
    private fun open(): WebViewActivity {
        // A plain host activity only stands in as the caller; the intent build() starts from it is
        // then replayed into a real WebViewActivity.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        GDPRSBuilder.init(Intent(host, UnityPlayerActivity::class.java), base)
                .setLoader(Loader.Type.CARDS)
                .sendEvent { events.add(it) }
                .build(host)
        return Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /**
     * Fetches the object the activity registered under the name Android, which page scripts call;
     * the cast fails if none is registered.
     */
    private fun WebViewActivity.page() = shadowOf(web).getJavascriptInterface("Android") as JavascriptInterface

    /**
     * True only when the next intent this activity started targets the game; nextStartedActivity
     * removes that intent, so a second call sees the following one.
     */
    private fun WebViewActivity.startedGame() =
            shadowOf(this).nextStartedActivity?.component?.className == UnityPlayerActivity::class.java.name

    /**
     * Advances the main looper's clock by the given time, running posted and delayed work such as
     * animation frames and delayed view resets.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A minimal request that varies only in whether it is for the main frame, which the error
     * tests use to tell page failures from subresource ones.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(base)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Collects the text of every TextView below this view, depth first, so a snackbar's message
     * can be found anywhere in the window.
     */
    private fun View.texts(): List<String> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() }
    else listOfNotNull((this as? TextView)?.text?.toString())

    @Test
    fun firstOpenShowsTheLoaderAndLoadsTheConsentPage() {
        val telephony = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The name has a space, and the URL shows it as Mobile_Operator, so spaces in mno become
        // underscores.
        shadowOf(telephony).setNetworkOperatorName("Mobile Operator")
        val screen = open()
        // Until the page finishes, the loader shows and the WebView stays gone.
        assertEquals(View.VISIBLE, screen.progress_bar.visibility)
        assertEquals(View.GONE, screen.web.visibility)
        assertEquals(base + "gdpr-s?language=us&mno=Mobile_Operator", shadowOf(screen.web).lastLoadedUrl)
        // Only checks that the interface is registered; the settings that follow keep file URLs
        // from reading other origins and block HTTP content inside an HTTPS page.
        screen.page()
        assertFalse(screen.web.settings.allowFileAccessFromFileURLs || screen.web.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, screen.web.settings.mixedContentMode)
    }

    /**
     * language carries the locale's country in lower case: us under the default en-US, empty under
     * plain en. mno is empty because no operator name is set.
     */
    @Test
    @Config(qualifiers = "en")
    fun localeWithoutCountryLoadsThePageWithAnEmptyLanguage() {
        assertEquals(base + "gdpr-s?language=&mno=", shadowOf(open().web).lastLoadedUrl)
    }

    @Test
    fun screenRestoredInANewProcessTakesItsSettingsFromTheIntent() {
        val intent = open().intent
        // Nulling these static fields acts like a fresh process, so the screen must rebuild its
        // URL, loader and game intent from the intent extras alone.
        listOf("appIntent", "url", "loader").forEach { GDPRSBuilder::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // mno is empty here because this test sets no operator name.
        assertEquals(base + "gdpr-s?language=us&mno=", shadowOf(screen.web).lastLoadedUrl)
        screen.page().acceptGDPR()
        assertTrue(screen.startedGame())
    }

    @Test
    fun loaderRingTurnsWhileShown() {
        ShadowChoreographer.setPaused(true) // frames come as time passes, as on a phone
        val ring = open().progress_bar.getChildAt(0) as Ring
        idle(100) // the first frame starts the animation
        // Two readings 300 ms apart, within the loader's one-second turn, must differ.
        val angle = ring.startAngle
        idle(300)
        assertNotEquals(angle, ring.startAngle)
        // Drawing on a small bitmap runs the ring's draw code at its current angles, and it must
        // not throw.
        ring.draw(Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun acceptStartsTheGameAndLaterOpensSkipThePage() {
        val screen = open()
        // Accept stores gdprWasOpened true and first_launch false in the local preferences, starts
        // the game and finishes.
        screen.page().acceptGDPR()
        val prefs = screen.getSharedPreferences("local", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("gdprWasOpened", false))
        assertFalse(prefs.getBoolean("first_launch", true))
        assertTrue(screen.startedGame() && screen.isFinishing)

        // A second open reads those flags, goes straight to the game and never loads a URL.
        val again = open()
        assertTrue(again.startedGame() && again.isFinishing)
        assertNull(shadowOf(again.web).lastLoadedUrl)
    }

    @Test
    fun declineShowsASnackbarAndStays() {
        val screen = open()
        screen.page().declineGDPR()
        // The snackbar is posted, so the looper must run before its text shows up in the view
        // tree.
        idle(100)
        assertTrue(screen.window.decorView.texts().contains(screen.getString(R.string.decline_gdpr)))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun pageEventsReachTheEventFunction() {
        val screen = open()
        // Each interface call forwards its own name to the event function, in call order.
        screen.page().didShowAdv()
        screen.page().didShowGDPR()
        assertEquals(listOf("didShowAdv", "didShowGDPR"), events)
    }

    @Test
    fun pageStatesFollowTheWebView() {
        val screen = open()
        val client = shadowOf(screen.web).webViewClient
        // onPageFinished swaps the loader for the page, and onPageStarted swaps them back.
        client.onPageFinished(screen.web, base)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(screen.progress_bar.visibility, screen.web.visibility))
        client.onPageStarted(screen.web, base, null)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(screen.progress_bar.visibility, screen.web.visibility))

        // A host lookup failure on the main frame shows the no-internet layout with its message.
        client.onReceivedError(screen.web, request(true), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals(View.VISIBLE, screen.layout_no_internet.visibility)
        assertEquals(screen.getString(R.string.no_internet_message), screen.tv_no_internet.text.toString())
        // Refresh reloads the WebView once. After a second of looper time the error layout is
        // hidden (invisible, not gone) and the page shows again.
        screen.btn_refresh.performClick()
        assertEquals(1, shadowOf(screen.web).reloadInvocations)
        idle(1000)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE), listOf(screen.layout_no_internet.visibility, screen.web.visibility))

        // The client loads links in this WebView itself, and a new load shows the loader again.
        client.shouldOverrideUrlLoading(screen.web, base + "next")
        assertEquals(base + "next", shadowOf(screen.web).lastLoadedUrl)
        assertEquals(View.VISIBLE, screen.progress_bar.visibility)
    }

    @Test
    fun backGoesBackInTheWebViewElseCloses() {
        val screen = open()
        shadowOf(screen.web).setCanGoBack(true)
        screen.onBackPressed()
        assertEquals(1, shadowOf(screen.web).goBackInvocations)
        assertFalse(screen.isFinishing)
        shadowOf(screen.web).setCanGoBack(false)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun mainFrameHttpErrorShowsTheServerError() {
        val screen = open()
        val client = shadowOf(screen.web).webViewClient
        val error = WebResourceResponse("text/html", "utf-8", 500, "Internal Server Error", emptyMap(), null)
        // An HTTP error on a subresource leaves the error layout hidden. Only a main-frame error
        // shows it, with the server message and no refresh button, since a reload would not help.
        client.onReceivedHttpError(screen.web, request(false), error)
        assertEquals(View.INVISIBLE, screen.layout_no_internet.visibility)
        client.onReceivedHttpError(screen.web, request(true), error)
        assertEquals(View.VISIBLE, screen.layout_no_internet.visibility)
        assertEquals(screen.getString(R.string.server_error_message), screen.tv_no_internet.text.toString())
        assertEquals(View.GONE, screen.btn_refresh.visibility)
    }

    @Test
    fun fileChooserHandsThePickedImageOrNothingToThePage() {
        val screen = open()
        val picked = mutableListOf<List<Uri>?>()
        fun choose(): Intent {
            // Each call opens the chooser anew and returns the intent started for a result, which
            // receiveResult must match to reach the pending request.
            shadowOf(screen.web).webChromeClient.onShowFileChooser(screen.web, ValueCallback { picked.add(it?.toList()) }, null)
            return shadowOf(screen).nextStartedActivityForResult.intent
        }
        val chooser = choose()
        // The chooser wraps a picker intent limited to images.
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val image = Uri.parse("content://media/external/images/1")
        // RESULT_OK with data hands the page a one-element list, while the cancel that follows
        // hands it null.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(image))
        shadowOf(screen).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(image), null), picked)
    }

    @Test
    fun staysFullScreenAndSizedAboveTheKeyboard() {
        val screen = open()
        val decor = screen.window.decorView
        // The flag value comes back 1.5 seconds after being cleared. Portrait uses a value without
        // the 0x4 bit that landscape keeps.
        assertEquals(0x1306, decor.systemUiVisibility)
        decor.systemUiVisibility = 0
        idle(1500)
        assertEquals(0x1306, decor.systemUiVisibility)
        screen.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        assertEquals(0x1302, decor.systemUiVisibility)
        screen.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(0x1306, decor.systemUiVisibility)

        // The keyboard takes the lower part of the display: the content keeps to what is left
        val content = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val display: Display = ShadowDisplay.getDefaultDisplay()
        // Halving the display height and dispatching a global layout makes the content take that
        // height; for example, a decor 800 px high leaves the content 400.
        shadowOf(display).setHeight(decor.height / 2)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(decor.height / 2, content.layoutParams.height)
    }
}

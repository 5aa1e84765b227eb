package com.garbetra

import android.os.Looper
import android.webkit.WebView
import com.landatro.gdprs.ui.WebViewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.AttributionServer
import stubs.PlayServices

/**
 * The start example, not a test (the README's test command leaves it out):
 * `mvn -q test -Dtest=StartApp -Didfa=<advertising id>` starts App and SplashActivity in Robolectric with the
 * stand-ins of stubs/, prints the app's log and where the splash went.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        // The default is the id the tests treat as listed, so a run without -Didfa routes to the
        // game.
        val splash = startSplash(System.getProperty("idfa", "38400000-8cf0-11bd-b23e-10b96e40000d"))
        val next = shadowOf(splash).nextStartedActivity
        // This prints null when the splash started nothing before idleUntil gave up.
        println("route: " + next?.component?.className)
        if (next?.component?.className == WebViewActivity::class.java.name) {
            val consent = Robolectric.buildActivity(WebViewActivity::class.java, next).setup().get()
            println("consent page: " + shadowOf(consent.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        }
    }
}

/** Does the host's part: Play services hand out [idfa], the traffic-source servers run, the splash routes. */
fun startSplash(idfa: String): SplashActivity {
    // Both run before the activity is built, so the splash's checks find the server and the id.
    // start() is cheap to repeat, since it returns once a server exists.
    AttributionServer.start()
    PlayServices.install(idfa)
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    idleUntil { splash.isFinishing }
    return splash
}

/** Keeps the main looper going, as a phone would, while the app works off it, until [done] (or half a minute). */
fun idleUntil(done: () -> Boolean) {
    // At the deadline the loop just returns. The caller's assertions then fail instead of the run
    // hanging.
    val deadline = System.currentTimeMillis() + 30_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives the background threads time to post their results back to the looper.
        Thread.sleep(10)
    }
}

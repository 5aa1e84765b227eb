/*
 * Runs the splash screen end to end under Robolectric with the stubbed attribution servers and
 * Play services, and checks where it routes. A device the server lists goes straight to the game.
 * An organic install from Google Play goes to the consent screen instead, which shows the ring
 * loader and loads the consent page.
 */
package com.garbetra

import com.landatro.gdprs.ui.WebViewActivity
import com.ma.loader.Ring
import com.unity3d.player.UnityPlayerActivity
import kotlinx.android.synthetic.main.activity_web_view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun listedInstallStartsTheGame() {
        val splash = startSplash("38400000-8cf0-11bd-b23e-10b96e40000d")
        assertTrue(splash.isFinishing)
        assertEquals(UnityPlayerActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun organicInstallFromGooglePlayOpensTheConsentScreen() {
        val app = RuntimeEnvironment.getApplication()
        // With Google Play as installer the offline check also answers organic, so no check ends
        // the pipe early.
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        val splash = startSplash("11111111-2222-3333-4444-555555555555")
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)

        val consent = Robolectric.buildActivity(WebViewActivity::class.java, next).setup().get()
        assertTrue(consent.progress_bar.getChildAt(0) is Ring)
        val url = shadowOf(consent.web).lastLoadedUrl
        assertTrue(url, url.startsWith("https://gateway.example/rd2/5t6hk/gdpr-s?"))
    }
}

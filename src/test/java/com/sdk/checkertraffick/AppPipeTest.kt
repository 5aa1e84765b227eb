/*
 * Tests AppPipe against the stubbed attribution server, with this class as its own LifecycleOwner
 * kept RESUMED so the LiveData observer stays active. check() sets the installer, builds a KeyApp
 * check followed by an offline check, and runs the main looper until the pipe answers. Each
 * callback records what it received, marked so tests can tell which check ran and on which thread.
 */
package com.sdk.checkertraffick

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.garbetra.idleUntil
import com.sdk.checkertraffick.model.SourceResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AttributionServer

@RunWith(RobolectricTestRunner::class)
class AppPipeTest : LifecycleOwner {
    /**
     * LiveData delivers only to an observer whose owner is at least STARTED.
     */
    private val registry = LifecycleRegistry(this)
    private val called = mutableListOf<SourceResponse>()
    private val app = RuntimeEnvironment.getApplication()

    override fun getLifecycle(): Lifecycle = registry

    @Before
    fun setUp() {
        AttributionServer.start()
        registry.currentState = Lifecycle.State.RESUMED
    }

    // The chain as SplashActivity writes it; returns the pipe's answer, the callbacks' answers land in [called]
    private fun check(idfa: String, installer: String?): SourceResponse {
        app.packageManager.setInstallerPackageName(app.packageName, installer)
        var source: SourceResponse? = null
        // A KeyApp answer that reaches its callback off the main thread is recorded with an Error,
        // so equality checks fail. utm_package set to offline marks entries from the offline
        // check.
        AppPipe.Builder(app, this)
                .keyAppCheck(idfa) { called.add(if (Looper.myLooper() == Looper.getMainLooper()) it else it.copy(Error = "off the main thread")) }
                .offlinePFICheck { called.add(it.copy(utm_package = "offline")) }
                .build()
                .observe(this, Observer { source = it })
        // The pipe finishes on other threads and posts to the main looper, so the looper must run
        // until the value arrives.
        idleUntil { source != null }
        return source!!
    }

    @Test
    fun listedDeviceGetsTheServersUtmDataFromKeyApp() {
        val source = check("38400000-8cf0-11bd-b23e-10b96e40000d", "com.android.vending")
        assertEquals(SourceResponse("facebook", "cpc", "winter_sale", utm_term = "puzzle", isOrganic = false), source)
        assertEquals(listOf(source), called)
    }

    @Test
    fun nonOrganicAnswerWithoutSourceStandsAsKeyApp() {
        assertEquals(SourceResponse.keyapp(), check("9c1e7f3a-4b2d-4e8f-a6c5-0d3b2e1f4a77", null))
    }

    @Test
    fun unknownDeviceFromAnotherStoreIsPfi() {
        assertEquals(SourceResponse.pfi(), check("11111111-2222-3333-4444-555555555555", "com.other.store"))
        // KeyApp answers organic for an unknown device, so the offline check runs, and an
        // installer other than Google Play makes it pfi.
        assertEquals(listOf("organic", "pfi"), called.map { it.utm_source })
    }

    @Test
    fun unknownDeviceFromGooglePlayIsOrganic() {
        assertEquals(SourceResponse.organic(), check("11111111-2222-3333-4444-555555555555", "com.android.vending"))
        assertEquals("offline", called.last().utm_package)
    }

    @Test
    fun failedKeyAppCallGoesOnToTheNextCheck() {
        // The server rejects a malformed id with 400. The pipe turns that into an Error response,
        // the filter drops it, and the pipe moves on to the offline check.
        assertEquals(SourceResponse.pfi(), check("not-an-advertising-id", "com.other.store"))
        assertNotNull(called.first().Error)
        assertEquals("offline", called.last().utm_package)
    }
}

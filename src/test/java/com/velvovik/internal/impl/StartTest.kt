/*
 * Tests of manager start-up, and the waiting helpers that AdJobsTest also uses. start injects
 * settings through the builder's extras and waits for the completion listener, checking that it
 * runs on the main thread. The tests cover the demo manager in test mode, an empty ID outside test
 * mode, reuse of a manager for the same ID, fetching and caching of the remote config, an
 * unreachable server, and a secondary process.
 */
package com.velvovik.internal.impl

import android.os.Looper
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.RemoteConfig
import com.velvovik.sdk.base.CASHandler
import com.velvovik.stubs.ConfigServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Each round idles the main looper first, so posted main-thread callbacks can run before the
 * check; 500 rounds of 10 ms give about five seconds before the test fails.
 */
internal fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Timed out")
}

/** Waits until the library's thread has run every task posted before. */
internal fun drain() {
    var done = false
    // The executor has a single thread, so this marker runs only after every task posted before
    // it.
    CASHandler.post { done = true }
    waitFor { done }
}

/** Starts a manager with the given settings and waits for its listener, which must run on the main thread. */
internal fun start(builder: CAS.ManagerBuilder, vararg settings: Pair<String, String>): InitialConfiguration {
    var result: InitialConfiguration? = null
    (builder as ManagerBuilderImpl).extras.putAll(settings)
    // A listener called off the main thread fails the assertion on that thread, and result then
    // stays null until waitFor times out.
    builder.withCompletionListener {
        assertSame(Looper.getMainLooper(), Looper.myLooper())
        result = it
    }.initialize(RuntimeEnvironment.getApplication())
    waitFor { result != null }
    return result!!
}

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun testModeWithEmptyIdStartsDemoManager() {
        // An empty ID in test mode is expected to give the "demo" manager, with only the listed
        // types enabled.
        val config = start(CAS.buildManager().withTestAdMode(true).withAdTypes(AdType.Banner, AdType.Rewarded))
        assertEquals("demo", config.manager.managerID)
        assertNull(config.error)
        assertTrue(config.manager.isEnabled(AdType.Banner))
        assertFalse(config.manager.isEnabled(AdType.Interstitial))
    }

    @Test
    fun emptyIdOutsideTestModeServesNothing() {
        var config: InitialConfiguration? = null
        // config is read right after initialize without waiting, so the listener is expected to
        // run before initialize returns.
        val manager = CAS.buildManager().withCompletionListener { config = it }.initialize(app)
        assertEquals("Not registered ID", config!!.error)
        assertSame(manager, config!!.manager)
        assertFalse(AdType.values().any { manager.isEnabled(it) })
        // Without a completion listener, the same empty ID is expected to throw.
        assertThrows(RuntimeException::class.java) { CAS.buildManager().initialize(app) }
    }

    @Test
    fun sameIdReturnsSameManager() {
        val first = start(CAS.buildManager().withCasId("same").withTestAdMode(true)).manager
        var late: InitialConfiguration? = null
        // The second call has no test mode and no wait, and it is expected to return the first
        // manager and to call its listener at once.
        val second = CAS.buildManager().withCasId("same").withCompletionListener { late = it }.initialize(app)
        assertSame(first, second)
        assertSame(first, late!!.manager)
    }

    @Test
    fun remoteConfigIsFetchedCachedAndReused() {
        // The stub server answers with country "DE"; use closes it once start has returned.
        val config = ConfigServer("DE").use {
            start(CAS.buildManager().withCasId("app.remote"), "configUrl" to it.url)
        }
        assertNull(config.error)
        assertEquals("DE", config.countryCode)
        assertTrue(config.isConsentRequired)
        assertEquals("app.remote", (config.manager as MediationManagerImpl).configId)
        // The test relies on drain letting the cache write finish before loadCached reads the
        // file.
        drain()
        assertTrue(RemoteConfig.loadCached(app, "app.remote")!!.isApplied)

        // With the server gone, an ID whose applied config is cached starts from the cache.
        File(app.cacheDir, "cas_app.remote.json").copyTo(File(app.cacheDir, "cas_app.cached.json"))
        // Port 1 is unreachable, so the start can succeed only from the copied cache file, named
        // as RemoteConfig.cacheFile names it for "app.cached".
        val cached = start(CAS.buildManager().withCasId("app.cached"), "configUrl" to "http://localhost:1/")
        assertNull(cached.error)
        assertEquals("DE", cached.countryCode)
    }

    @Test
    fun unreachableServerReportsConnectionFailed() {
        // With no cache for this ID, the expected error is ConfigRequest's "Connection failed".
        val config = start(CAS.buildManager().withCasId("app.offline"), "configUrl" to "http://localhost:1/")
        assertEquals("Connection failed", config.error)
    }

    @Test
    fun secondaryProcessGetsInertManagerAndStartsAdapter() {
        // The ":second" suffix makes CASUtilities.isMainProcess false, so an inert FallbackManager
        // is expected, and the Yandex adapter is expected to log once.
        ShadowApplication.setProcessName(app.packageName + ":second")
        try {
            val manager = CAS.buildManager().withCasId("second").initialize(app)
            assertTrue(manager is FallbackManager)
            assertEquals("initMainFromSecondProcess ran", ShadowLog.getLogsForTag("Yandex").single().msg)
        } finally {
            ShadowApplication.setProcessName(app.packageName)
        }
    }
}

/*
 * Robolectric tests that start managers in test ad mode, with mediation data given through the
 * "testMediationData" setting, then load and show ads and compare the recorded events. The shared
 * loads Recorder hears every load result of the manager under test, while separate Recorders hear
 * the callbacks of single shows. Work that happens off the test thread is awaited with waitFor, or
 * with drain from StartTest.kt, before any assertion.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.CASHelper
import com.velvovik.internal.services.Services
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** Records every ad event it hears. */
private class Recorder : AdCallback, AdLoadCallback {
    /**
     * A copy-on-write list lets callbacks add events from the main or library thread while the
     * test thread reads the list.
     */
    val events = CopyOnWriteArrayList<String>()
    override fun onShown() { events += "shown" }
    override fun onShowFailed(message: String) { events += "failed: $message" }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }
    override fun onAdLoaded(type: AdType) { events += "loaded $type" }
    override fun onAdFailedToLoad(type: AdType, error: String) { events += "failed $type" }
}

@RunWith(RobolectricTestRunner::class)
class AdJobsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private val loads = Recorder()

    /**
     * The default data names one Yandex network; loads is added after start returns, so it hears
     * only loads requested later.
     */
    private fun start(id: String, data: String = """{"networks":[{"net":"Yandex"}]}"""): MediationManagerImpl {
        val builder = CAS.buildManager().withCasId(id).withTestAdMode(true)
        val manager = start(builder, "testMediationData" to data).manager as MediationManagerImpl
        manager.onAdLoadEvent.add(loads)
        return manager
    }

    /**
     * Clicks the view added last to the decor view, which the tests expect to be the ad on screen;
     * the click is expected to end the ad.
     */
    private fun tapAd() {
        val decor = activity.window.decorView as ViewGroup
        decor.getChildAt(decor.childCount - 1).performClick()
    }

    @Test
    fun interstitialShowsClosesAndKeepsInterval() {
        // A 60-second interval makes sure the second show below falls inside the interval.
        val manager = start("interstitial", """{"networks":[{"net":"Yandex"}],"interstitialInterval":60}""")
        manager.loadInterstitial()
        waitFor { loads.events == listOf("loaded Interstitial") }
        val callback = Recorder()
        manager.showInterstitial(activity, callback)
        waitFor { callback.events == listOf("shown") }
        tapAd()
        // Right after the close, remainingIntervalMillis is about 60000, and the test expects a
        // 2001 failure at once, without waiting.
        manager.showInterstitial(activity, callback)
        assertEquals(listOf("shown", "closed", "failed: " + CASHelper.createError(2001)), callback.events)
    }

    @Test
    fun noFillFailsLoadAndShow() {
        // With no networks, the ranked list is empty, so the load reports createError(1001), and a
        // show with nothing loaded fails with the same message.
        val manager = start("nofill", """{"networks":[]}""")
        manager.loadInterstitial()
        waitFor { loads.events == listOf("failed Interstitial") }
        val callback = Recorder()
        manager.showInterstitial(activity, callback)
        waitFor { callback.events == listOf("failed: " + CASHelper.createError(1001)) }
    }

    @Test
    fun rewardedAdCompletesAndAppCallbackHearsShows() {
        val manager = start("rewarded")
        val appCallback = Recorder()
        // The app-wide callback is expected to hear only onShown, the single event that
        // ManagerCallback forwards.
        manager.setAdCallback(appCallback)
        val callback = Recorder()
        manager.loadRewardedAd()
        waitFor { loads.events == listOf("loaded Rewarded") }
        manager.showRewardedAd(activity, callback)
        waitFor { appCallback.events == listOf("shown") }
        tapAd()
        // The callback of this show hears all three events: shown, then the reward, then the
        // close.
        assertEquals(listOf("shown", "complete", "closed"), callback.events)

        manager.setAdCallback(null)
        manager.loadRewardedAd()
        manager.showRewardedAd(activity, callback)
        // The second show adds a fourth event; drain then lets pending library tasks finish, so a
        // late onShown would reach appCallback before the check.
        waitFor { callback.events.size == 4 }
        drain()
        assertEquals(listOf("shown"), appCallback.events)
    }

    @Test
    fun enabledTypesAndBannerSizesAreStored() {
        val manager = start("settings")
        // drain waits for the change to be processed before isEnabled is read; the show below is
        // then expected to fail at once with 1002.
        manager.setEnabled(AdType.Interstitial, false)
        drain()
        assertFalse(manager.isEnabled(AdType.Interstitial))
        val callback = Recorder()
        manager.showInterstitial(activity, callback)
        assertEquals(listOf("failed: " + CASHelper.createError(1002)), callback.events)
        manager.setEnabled(AdType.Interstitial, true)
        drain()
        // 0b111 is all three toFlag bits (1, 2 and 4), so every type is stored as enabled again.
        assertEquals(0b111, Services.getPreferences().getInt("enabledTypes", 0))

        val banner = CASBannerInternal(activity, manager, AdSize.BANNER)
        banner.loadNextAd()
        // A banner that loads and shows adds one child view; its size flag, 1 for BANNER, is
        // expected in "bannerSizes".
        waitFor { banner.childCount == 1 }
        assertEquals(1, Services.getPreferences().getInt("bannerSizes", 0))

        // Last page content without a destination URL is dropped.
        manager.lastPageAdContent = LastPageAdContent("Headline", "Text", "", "", "")
        assertNull(manager.lastPageAdContent)
    }
}

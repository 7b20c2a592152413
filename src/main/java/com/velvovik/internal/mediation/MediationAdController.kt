package com.velvovik.internal.mediation

import android.view.ViewGroup
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.internal.CASHelper
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.content.ContentCallback
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.mediation.MediationAd

/** Loads one ad type from the configured networks, highest price first, and shows it. */
internal open class MediationAdController(
    val type: AdType,
    val config: RemoteConfig,
    private val prices: FloatArray,
    val size: AdSize?
) {

    var manager: MediationManagerImpl? = null
        private set

    @Volatile
    protected var ad: MediationAd? = null

    // Set when a load came before the manager was initialized; the replacing controller loads.
    private var waiting = false

    fun attachManager(manager: MediationManagerImpl?) {
        this.manager = manager
    }

    /**
     * Drops any loaded ad so it can't be shown.
     */
    fun prepareLoad() {
        ad = null
    }

    open fun load() {
        // With no manager attached nothing loads and no listener is told.
        val manager = manager ?: return
        if (!manager.isEnabled(type)) return
        // Before initialization the load is only marked; the controller that reconfigure returns
        // performs it.
        if (!manager.isInitialized) {
            waiting = true
            return
        }
        // Example: prices [0.5, 2.0] for three networks rank indices 1, 0, 2; the unpriced third
        // counts as 0.
        val ranked = config.networks.indices.sortedByDescending { prices.getOrElse(it) { 0f } }
        // The first network whose adapter is registered and fills wins; unknown nets and nulls are
        // skipped.
        val loaded = ranked.firstNotNullOfOrNull { config.networks[it].findAdapter()?.loadAd(type, size) }
        ad = loaded
        var node = manager.onAdLoadEvent.root
        while (node != null) {
            // Every listener added must be an AdLoadCallback, or this cast throws.
            val listener = node.value as AdLoadCallback
            if (loaded != null) listener.onAdLoaded(type)
            else listener.onAdFailedToLoad(type, CASHelper.createError(1001))
            node = node.next
        }
    }

    fun onEnabled() = load()

    /**
     * Returns a new controller that the caller must use in place of this one; a waiting load runs
     * on it.
     */
    fun reconfigure(config: RemoteConfig, prices: FloatArray) =
        MediationAdController(type, config, prices, size).also {
            it.attachManager(manager)
            if (waiting) it.load()
        }

    /** Shows the loaded ad once; with none loaded, the callback is told the show failed. */
    fun show(container: ViewGroup, callback: ContentCallback?) {
        val loaded = ad
        // Cleared before showing, so a loaded ad is shown at most once.
        ad = null
        if (loaded == null) callback?.onShowFailed(CASHelper.createError(1001))
        else loaded.show(container, callback)
    }
}

package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.sdk.base.CASEvent

/**
 * A mediation manager serves the ads of one CAS ID. The ad calls do nothing by default, so a
 * manager that overrides none of them serves nothing.
 */
interface MediationManager {

    /**
     * Managers are registered under this ID, and their configuration is cached under it.
     */
    val managerID: String

    /** Holds the [AdLoadCallback] listeners told of each load. */
    val onAdLoadEvent: CASEvent

    /**
     * The only member without a default, so every manager must decide it.
     */
    fun isEnabled(type: AdType): Boolean

    fun setEnabled(type: AdType, enabled: Boolean) {}

    fun loadInterstitial() {}

    fun loadRewardedAd() {}

    /**
     * The callback may be null, so a show can go ahead with no listener.
     */
    fun showInterstitial(activity: Activity, callback: AdCallback?) {}

    fun showRewardedAd(activity: Activity, callback: AdCallback?) {}

    /** The callback told of every fullscreen ad this manager shows; null removes it. */
    fun setAdCallback(callback: AdCallback?) {}
}

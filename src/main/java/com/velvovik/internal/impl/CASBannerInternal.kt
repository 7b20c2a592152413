package com.velvovik.internal.impl

import android.content.Context
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.MediationManager

/** The banner view: each loadNextAd() asks its manager for a banner of [size] in it. */
internal class CASBannerInternal(context: Context, private val manager: MediationManager, val size: AdSize) :
    FrameLayout(context) {

    /**
     * With FallbackManager or any other manager type nothing is loaded.
     */
    fun loadNextAd() {
        (manager as? MediationManagerImpl)?.loadBanner(this)
    }
}

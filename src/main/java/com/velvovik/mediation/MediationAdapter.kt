package com.velvovik.mediation

import android.app.Application
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.internal.content.ContentCallback

/**
 * One ad network, found through java.util.ServiceLoader and named by [net] in the remote
 * configuration.
 */
abstract class MediationAdapter(val net: String) {

    /**
     * Does nothing unless overridden; StartTest expects the test adapter to log from here when
     * started in a secondary process.
     */
    open fun initMainFromSecondProcess(application: Application) {}

    /** Returns null when the network has no ad to fill the request. */
    abstract fun loadAd(type: AdType, size: AdSize?): MediationAd?
}

/**
 * A fun interface, so an adapter can return a lambda as its ad.
 */
fun interface MediationAd {
    fun show(container: ViewGroup, callback: ContentCallback?)
}

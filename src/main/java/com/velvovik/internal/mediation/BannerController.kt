/*
 * A controller that shows each banner it loads in its bound container. bind stores the container
 * and listener, then loads. Every load that yields an ad shows it at once. recreate builds a
 * replacement with a new config and prices, keeps the manager and rebinds it, which starts a new
 * load.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.content.ContentCallback
import com.velvovik.internal.impl.CASBannerInternal

/** Shows each banner it loads in the container it is bound to. */
internal class BannerController(type: AdType, config: RemoteConfig, prices: FloatArray, size: AdSize?) :
    MediationAdController(type, config, prices, size) {

    private var container: CASBannerInternal? = null

    private var listener: ContentCallback? = null

    fun bind(container: CASBannerInternal, listener: ContentCallback?) {
        this.container = container
        this.listener = listener
        load()
    }

    override fun load() {
        super.load()
        val container = container
        // show consumes the ad and clears it, so each loaded banner is shown once; with no
        // container bound, the ad stays loaded.
        if (ad != null && container != null) show(container, listener)
    }

    fun recreate(config: RemoteConfig, prices: FloatArray) = BannerController(type, config, prices, size).also {
        // The manager is attached before bind because load returns at once when no manager is set.
        it.attachManager(manager)
        container?.let { bound -> it.bind(bound, listener) }
    }
}

package com.velvovik.internal.impl

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.velvovik.sdk.base.CASEvent

/** The inert manager: no type is enabled and no ad is served. */
internal class FallbackManager(override val managerID: String) : MediationManager {

    /**
     * A list of its own, though no load ever fires it.
     */
    override val onAdLoadEvent = CASEvent()

    /**
     * Every type stays disabled, matching the inherited ad calls that do nothing.
     */
    override fun isEnabled(type: AdType) = false
}

/** The type's bit in the enabled-types mask: 1, 2 or 4. */
internal fun AdType.toFlag() = 1 shl ordinal

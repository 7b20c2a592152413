/*
 * Small lookups shared by the internal code: the cache key of a manager, error messages by code,
 * and banner size flags.
 */
package com.velvovik.internal

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.MediationManager

internal object CASHelper {

    /** The key under which the manager's configuration is cached. */
    fun getAdUnitId(manager: MediationManager) = manager.managerID

    /**
     * Only 1002 and 2001 have their own messages; any other code, including the 1001 used for
     * failed loads and shows, gives "No fill".
     */
    fun createError(code: Int) = when (code) {
        1002 -> "Ad type is disabled"
        2001 -> "Interval between impressions has not passed"
        else -> "No fill"
    }

    /**
     * Each known size has its own bit, so flags can be or-ed into one mask; for example BANNER or
     * LEADERBOARD is 3, and an unlisted size gives 0.
     */
    fun sizeToFlag(size: AdSize) = when (size) {
        AdSize.BANNER -> 1
        AdSize.LEADERBOARD -> 2
        AdSize.MEDIUM_RECTANGLE -> 4
        else -> 0
    }
}

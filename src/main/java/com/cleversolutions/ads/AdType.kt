/*
 * Ad types, three fixed ad sizes, a consent flow marker and the fields of last page ad content.
 */
package com.cleversolutions.ads

enum class AdType { Banner, Interstitial, Rewarded }

/**
 * As a data class, AdSize compares by width and height, so any AdSize(320, 50) equals BANNER in
 * CASHelper.sizeToFlag.
 */
data class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

class ConsentFlow

class LastPageAdContent(
    val headline: String,
    val adText: String,
    val destinationURL: String,
    val imageURL: String,
    val iconURL: String
)

package com.velvovik.internal

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.io.InputStream

/** The mediation configuration, read with Gson from the server's answer, the cache or the assets. */
internal class RemoteConfig {

    var id = ""

    var countryCode: String? = null

    var admobAppId: String? = null

    /** Seconds between interstitial impressions. */
    var interstitialInterval = 0

    var networks: List<NetworkUnit> = ArrayList()

    // One price per network, in the order of networks.
    var bannerPrices = FloatArray(0)

    /**
     * Indexed like networks; a network with no price here counts as 0 when ranking.
     */
    var interstitialPrices = FloatArray(0)

    var rewardedPrices = FloatArray(0)

    /**
     * Saved in the cache file, where a fetched config is read back as applied.
     */
    var isApplied = false

    /** Takes the other's identity, country and interval, keeping this config's networks and prices. */
    fun merge(other: RemoteConfig) {
        id = other.id
        countryCode = other.countryCode
        interstitialInterval = other.interstitialInterval
    }

    companion object {

        /**
         * Cache and assets share one name: ID "app.remote" gives cas_app.remote.json.
         */
        fun cacheFile(context: Context, adUnitId: String) = File(context.cacheDir, "cas_$adUnitId.json")

        fun loadCached(context: Context, adUnitId: String) = read { cacheFile(context, adUnitId).inputStream() }

        /**
         * Used when nothing is cached: a copy shipped in the app's assets under the same name.
         */
        fun loadDefault(context: Context, adUnitId: String) = read { context.assets.open("cas_$adUnitId.json") }

        /**
         * A file that cannot be opened gives null, as does an empty file, which Gson reads as
         * null.
         */
        private fun read(open: () -> InputStream): RemoteConfig? = try {
            open().reader().use { Gson().fromJson(it, RemoteConfig::class.java) }
        } catch (e: IOException) {
            null
        }
    }
}

/*
 * Posts a JSON description of the manager, with its ID, ad-type mask, bid, SDK version and package
 * name, then parses the answer into a RemoteConfig. The result, or the message "Connection
 * failed", goes to the manager through applyRemoteConfig. A config that parses is then written to
 * the manager's cache file. prepare has to be called before run, since run sends whatever body
 * holds.
 */
package com.velvovik.internal

import android.content.Context
import com.cleversolutions.ads.android.CAS
import com.google.gson.Gson
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.Services
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Fetches the manager's remote configuration and caches it once applied. */
internal class ConfigRequest(private val context: Context, private val manager: MediationManagerImpl) {

    private var body = ""

    /**
     * The package name comes from this context argument, not from the constructor's context.
     */
    fun prepare(context: Context, managerId: String, adTypes: Int, bid: String?) {
        body = JSONObject().put("id", managerId).put("types", adTypes).put("bid", bid)
            .put("version", CAS.getSDKVersion()).put("package", context.packageName).toString()
    }

    fun run() {
        // A "configUrl" setting overrides the default endpoint; the tests point it at a local stub
        // server or at an unreachable port.
        val url = Services.findSetting("configUrl") ?: "https://ads-sdk.example/config"
        val connection = URL(url).openConnection() as HttpURLConnection
        val config = try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
            connection.inputStream.reader().use { Gson().fromJson(it, RemoteConfig::class.java) }
        } catch (e: IOException) {
            manager.applyRemoteConfig(null, "Connection failed")
            return
        } finally {
            connection.disconnect()
        }
        // The config is handed to the manager before it is cached, so the cached JSON holds
        // whatever state applyRemoteConfig left in it.
        manager.applyRemoteConfig(config, null)
        RemoteConfig.cacheFile(context, CASHelper.getAdUnitId(manager)).writeText(Gson().toJson(config))
    }
}

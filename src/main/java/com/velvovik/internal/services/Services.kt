/*
 * State shared by every manager in the process: the context service, managers registered by ID,
 * the test mode flag and settings copied from the builder, the applied config, and the callback
 * for every fullscreen show. applyBuilder and applyConfig replace the settings and the config for
 * all managers. deferTask moves work onto CASHandler's single thread, and the Logger and
 * PrivacySettings helpers read the current config.
 */
package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.impl.ManagerBuilderImpl
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.base.CASHandler

// Countries of the EEA, the UK and Switzerland, where GDPR applies.
private val GDPR_COUNTRIES = ("AT BE BG HR CY CZ DK EE FI FR DE GR HU IE IT LV LT LU MT NL PL PT RO SK SI ES SE " +
        "IS LI NO GB CH").split(' ')

/** The state that every manager shares. */
internal object Services {

    private var contextService: ContextService? = null

    // Registering an ID a second time replaces the earlier manager under that ID.
    private val managers = HashMap<String, MediationManagerImpl>()

    @Volatile
    private var testMode = false

    private var settings: Map<String, Any?> = HashMap()

    @Volatile
    var config: RemoteConfig? = null
        private set

    @Volatile
    private var managerCallback: ManagerCallback? = null

    private val logger = Logger()

    fun setContextService(service: ContextService) {
        contextService = service
    }

    // Throws if setContextService has not been called, so it must run before getPreferences or any
    // other use.
    fun getContextService() = contextService!!

    @Synchronized
    fun registerManager(manager: MediationManagerImpl) {
        managers[manager.managerID] = manager
    }

    @Synchronized
    fun findManager(casId: String) = managers[casId]

    fun applyBuilder(builder: ManagerBuilderImpl) {
        testMode = builder.testAdMode
        settings = builder.extras
    }

    fun isTestMode() = testMode

    // Values that are not strings give null, the same as a missing name.
    fun findSetting(name: String) = settings[name] as? String

    fun isDebugMode() = Log.isLoggable("CAS.AI", Log.DEBUG)

    fun getPreferences(): SharedPreferences =
        getContextService().context.getSharedPreferences("com.velvovik.ads", Context.MODE_PRIVATE)

    fun applyConfig(config: RemoteConfig) {
        this.config = config
    }

    fun getPrivacySettings() = PrivacySettings(config?.countryCode)

    fun getLogger() = logger

    // Reading the lazy property makes ServiceLoader find the adapters now, not on the first ad
    // load.
    fun prepareAdapters() {
        AdapterRegistry.adapters
    }

    /** Posts the task to the library's thread and returns true, unless called on that thread. */
    fun deferTask(task: Runnable): Boolean {
        // Before CASHandler has made its thread, thread is null, so this check fails and the task
        // is posted; callers run the task inline when this returns false.
        if (Thread.currentThread() === CASHandler.thread) return false
        CASHandler.post(task)
        return true
    }

    fun setManagerCallback(callback: ManagerCallback?) {
        managerCallback = callback
    }

    fun getManagerCallback() = managerCallback

    class PrivacySettings(private val country: String?) {
        /**
         * Matches two-letter upper-case codes; for example "DE" is in the list, so StartTest
         * expects consent to be required, and a null country gives false.
         */
        fun isAppliesGDPR() = country in GDPR_COUNTRIES

        fun isAppliesCCPA() = country == "US"
    }

    class Logger {
        fun updateConfig(config: RemoteConfig) {
            // The whole config is serialized only when the CAS.AI tag is loggable at debug level.
            if (isDebugMode()) Log.d("CAS.AI", "Applied configuration: " + Gson().toJson(config))
        }
    }
}

/*
 * Runs one ad mediation manager: it keeps an enabled-type bitmask, a remote configuration and one
 * controller per ad kind, with banner controllers keyed by size. Most public calls only wrap an
 * action code and its arguments in a `ManagerTask` and post it to `CASHandler`, and `run()` does
 * the work later. Initialization is a chain: the constructor posts INITIALIZE,
 * `startInitialization` picks a test, cached or requested configuration, and `applyRemoteConfig`
 * hands it to `completeInitialization`. That last step rebuilds every controller with the final
 * prices and fires the waiting listeners on the main thread through `call()`.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.util.Log
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.CASHelper
import com.velvovik.internal.ConfigRequest
import com.velvovik.internal.content.ContentCallback
import com.velvovik.internal.content.FullScreenContentWrapper
import com.velvovik.internal.mediation.BannerController
import com.velvovik.internal.mediation.MediationAdController
import com.velvovik.internal.services.ManagerCallback
import com.velvovik.internal.services.SettingsStore
import com.velvovik.internal.services.Services
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.google.gson.Gson
import java.util.HashMap
import java.util.concurrent.Callable

/**
 * Action codes for `ManagerTask`: `call()` handles FIRE_INITIALIZE_LISTENERS and `run()` handles
 * the rest.
 */
private const val INITIALIZE: Byte = 1
private const val LOAD_INTERSTITIAL_AD: Byte = 2
private const val LOAD_REWARDED_AD: Byte = 3
private const val SHOW_FULLSCREEN_AD: Byte = 4
private const val ENABLE_TYPE: Byte = 7
private const val SHOW_BANNER_AD: Byte = 11
private const val FIRE_INITIALIZE_LISTENERS: Byte = 15
private const val ADD_LISTENER: Byte = 16
private const val REMOVE_LISTENER: Byte = 17
private const val SHOW_AD_BUFFERED: Byte = 18
private const val COMPLETE_INITIALIZATION: Byte = 19

internal class MediationManagerImpl(builder: ManagerBuilderImpl) : MediationManager {

    private val managerId = builder.casId

    /**
     * Set to true only in `completeInitialization`; other threads read it through `isInitialized`.
     */
    @Volatile
    private var initialized = false

    private var enabledTypes = builder.adTypeFlags

    /**
     * Kept so that `applyRemoteConfig` can ignore the same error reported twice; it is also
     * exposed in `initialConfiguration`.
     */
    private var lastError: String? = null

    private var config = RemoteConfig()

    /**
     * Before initialization both controllers hold the starting config and an empty price array;
     * `completeInitialization` replaces them through `reconfigure`.
     */
    var interstitialAd: MediationAdController = MediationAdController(
        AdType.Interstitial, config, FloatArray(0), null
    )
        private set

    var rewardedAd: MediationAdController = MediationAdController(
        AdType.Rewarded, config, FloatArray(0), null
    )
        private set

    private var bannerAds = HashMap<AdSize, BannerController>()

    /**
     * Listeners waiting for the result of initialization; they are cleared after firing unless the
     * error was "Connection failed".
     */
    val initListeners = CASEvent()

    private val onAdLoad = CASEvent()

    var lastPageAdContent: LastPageAdContent? = null
        set(value) {
            // Content with an empty destination URL is logged and stored as null, which lets
            // `startInitialization` install its test content later.
            field = if (value == null || value.destinationURL.isNotEmpty()) {
                value
            } else {
                Log.e("CAS.AI", "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content.")
                null
            }
        }

    override val managerID: String
        get() = managerId

    override val onAdLoadEvent: CASEvent
        get() = onAdLoad

    override fun isEnabled(type: AdType): Boolean {
        // All bits of the flag must be set, for example `enabledTypes` 0b101 with the interstitial
        // flag 2 gives 0b101 and 2 = 0, so false.
        val flag = type.toFlag()
        return enabledTypes and flag == flag
    }

    /**
     * A new object is built on each read, so it reflects the current error, config country and
     * privacy state; the last value is true when either CCPA or GDPR applies.
     */
    val initialConfiguration: InitialConfiguration
        get() = InitialConfiguration(
            lastError,
            this,
            config.countryCode,
            Services.getPrivacySettings().isAppliesCCPA() || Services.getPrivacySettings().isAppliesGDPR()
        )

    val configId: String
        get() = config.id

    val isInitialized: Boolean
        get() = initialized

    init {
        // The builder's listener is queued before INITIALIZE is posted, so it cannot miss the
        // result.
        builder.listener?.also { initListeners.add(it) }
        interstitialAd.attachManager(this)
        rewardedAd.attachManager(this)
        // Registering here lets a later builder with the same ID find this manager through
        // `Services.findManager`.
        Services.registerManager(this)
        CASHandler.post(ManagerTask(INITIALIZE, builder, null))
    }

    private fun updateTypeEnabled(type: AdType, enabled: Boolean) {
        val flag = type.toFlag()
        // Enabling sets the bit, persists the mask and starts loading for that type; disabling
        // only clears the bit in memory, for example 0b011 becomes 0b111 when rewarded (4) is
        // enabled.
        if (enabled) {
            enabledTypes = enabledTypes or flag
            SettingsStore.saveEnabledTypes(Services.getPreferences(), enabledTypes)
            when (flag) {
                1 -> for (controller in bannerAds.values) {
                    controller.load()
                }
                2 -> interstitialAd.onEnabled()
                4 -> rewardedAd.onEnabled()
            }
        } else {
            enabledTypes = enabledTypes and flag.inv()
        }
    }

    /**
     * Runs from the INITIALIZE task. Every branch either applies a config and returns, or falls
     * through to a network config request.
     */
    internal fun startInitialization(builder: ManagerBuilderImpl) {
        Services.applyBuilder(builder)
        val context = Services.getContextService().context.applicationContext
        val adUnitId = CASHelper.getAdUnitId(this)
        val cachedConfig = RemoteConfig.loadCached(context, adUnitId)
            ?: RemoteConfig.loadDefault(context, adUnitId)
        if (Services.isTestMode()) {
            if (Services.isDebugMode()) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization [DEMO] Ad configuration applied for Test only")
            }
            // In test mode the config comes from the "testMediationData" setting parsed as JSON,
            // or is empty when the setting is absent or parses to null.
            val testData = Services.findSetting("testMediationData")
            config = if (testData != null) {
                Gson().fromJson(testData, RemoteConfig::class.java)
                    ?: RemoteConfig()
            } else RemoteConfig()
            if (config.admobAppId == null) {
                config.admobAppId = "ca-app-pub-0000000000000000~0000000000"
            }
            // Test prices fall with network position, so three networks give 0.003, 0.002 and
            // 0.001; the same array is shared by all three ad types.
            config.bannerPrices = FloatArray(config.networks.size) { index ->
                (config.networks.size - index) / 1000f
            }
            config.interstitialPrices = config.bannerPrices
            config.rewardedPrices = config.bannerPrices
            cachedConfig?.also { config.merge(it) }
            if (lastPageAdContent == null) {
                lastPageAdContent = LastPageAdContent(
                    "CAS.AI Test Ad",
                    "Nice job! You're displaying test ad from CAS.AI.",
                    "https://ads-sdk.example",
                    "https://media.example/data/cas_bg.jpg",
                    "https://ads-sdk.example/land/img/mediation/test/round-logo.png"
                )
            }
            // A test ID without a dot skips the network request and completes with the test
            // config.
            if (!managerId.contains('.')) {
                applyRemoteConfig(null, null)
                return
            }
        } else if (cachedConfig != null) {
            config = cachedConfig
            // A cached config that was already applied completes at once; otherwise it stays as
            // the working config while a fresh request runs.
            if (cachedConfig.isApplied) {
                if (Services.isDebugMode()) {
                    Log.println(Log.DEBUG, "CAS.AI", "Initialization: remote configuration applied from cache")
                }
                applyRemoteConfig(cachedConfig, null)
                return
            }
        } else {
            config = RemoteConfig()
        }
        try {
            val request = ConfigRequest(context, this)
            // This is null when no mediation key was set; string concatenation turns a null value
            // into the text "null".
            val bid = builder.mediationKey?.let { it + "_" + builder.mediationValue }
            request.prepare(context, managerId, enabledTypes, bid)
            request.run()
        } catch (e: Throwable) {
            Log.e("CAS.AI", "Initialization. Invalid request body: " + e.javaClass.name, e)
            // A failure while building or running the request still completes initialization, with
            // the cached config and a "Verification failed" error.
            applyRemoteConfig(cachedConfig, "Verification failed")
        }
    }

    /**
     * The checks run in order: a disabled type fails with error 1002, then an unfinished interval
     * fails with 2001. Only a call that passes both posts the show task.
     */
    fun showInterstitial(orientation: Int, activity: Activity, listener: AdCallback?) {
        // A disabled type fails immediately with error 1002.
        if (!isEnabled(AdType.Interstitial)) {
            listener?.onShowFailed(CASHelper.createError(1002))
            return
        }
        val remainingMillis = FullScreenContentWrapper.remainingIntervalMillis()
        if (remainingMillis > 0) {
            if (Services.isDebugMode()) {
                // Integer division truncates, so 4500 ms remaining logs 4 seconds.
                Log.d("CAS.AI", "Interstitial ad will be available in ${remainingMillis / 1000} seconds")
            }
            listener?.onShowFailed(CASHelper.createError(2001))
            return
        }
        val wrapper = FullScreenContentWrapper(interstitialAd, listener)
        wrapper.setOrientation(orientation)
        CASHandler.post(ManagerTask(SHOW_FULLSCREEN_AD, wrapper, activity))
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) =
        showInterstitial(activity.requestedOrientation, activity, callback)

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        // Only the enabled check applies here; rewarded ads skip the interval check that
        // interstitials use.
        if (!isEnabled(AdType.Rewarded)) {
            callback?.onShowFailed(CASHelper.createError(1002))
            return
        }
        val wrapper = FullScreenContentWrapper(rewardedAd, callback)
        wrapper.setOrientation(activity.requestedOrientation)
        CASHandler.post(ManagerTask(SHOW_FULLSCREEN_AD, wrapper, activity))
    }

    /**
     * These calls only enqueue a task, so the change takes effect later when `run()` executes it.
     */
    override fun setEnabled(type: AdType, enabled: Boolean) = CASHandler.post(ManagerTask(ENABLE_TYPE, type, enabled))

    override fun loadInterstitial() = CASHandler.post(ManagerTask(LOAD_INTERSTITIAL_AD, null, null))

    override fun loadRewardedAd() = CASHandler.post(ManagerTask(LOAD_REWARDED_AD, null, null))

    override fun setAdCallback(callback: AdCallback?) =
        CASHandler.post(ManagerTask(if (callback != null) ADD_LISTENER else REMOVE_LISTENER, callback, null))

    /**
     * The extra argument is null, so `showBanner` receives a null listener from this path.
     */
    fun loadBanner(container: CASBannerInternal) = CASHandler.post(ManagerTask(SHOW_BANNER_AD, container, null))

    fun onShowBuffered() = CASHandler.post(ManagerTask(SHOW_AD_BUFFERED, null, null))

    fun showBanner(container: CASBannerInternal, listener: ContentCallback?) {
        // One controller serves each banner size; later containers of that size rebind to it.
        val controller = bannerAds[container.size]
        if (controller != null) {
            controller.bind(container, listener)
            return
        }
        // Before initialization a new controller gets no prices and its size is not persisted,
        // because `completeInitialization` later recreates it and persists every size in use.
        val ranges = if (initialized) config.bannerPrices else FloatArray(0)
        BannerController(AdType.Banner, config, ranges, container.size).apply {
            attachManager(this@MediationManagerImpl)
            if (initialized) {
                SettingsStore.addBannerSizes(
                    Services.getPreferences(),
                    CASHelper.sizeToFlag(container.size)
                )
            }
            bannerAds[container.size] = this
            bind(container, listener)
        }
    }

    internal fun applyRemoteConfig(remoteConfig: RemoteConfig?, error: String?) {
        // Repeating the previous error is ignored, so the same failure does not complete
        // initialization or notify listeners twice.
        if (error != null && error == lastError)
            return
        lastError = error
        if (remoteConfig != null) {
            if (Services.isDebugMode()) {
                Log.println(Log.DEBUG, "CAS.AI", "Initialization: apply new remote configuration")
            }
            // Test mode merges the remote values into the test config instead of replacing it.
            if (Services.isTestMode()) {
                config.merge(remoteConfig)
            } else {
                config = remoteConfig
            }
        } else if (error == "Connection failed") {
            if (initListeners.root != null) {
                CASHandler.awaitMain(0L, ManagerTask(FIRE_INITIALIZE_LISTENERS, null, null))
            }
            return
        }
        Services.applyConfig(config)
        completeInitialization()
    }

    internal fun completeInitialization() {
        // When `Services.deferTask` accepts the task, this call stops here; that task carries
        // COMPLETE_INITIALIZATION, which `run()` routes back to this method.
        if (Services.deferTask(
                ManagerTask(
                    COMPLETE_INITIALIZATION,
                    null,
                    null
                )
            )
        ) {
            return
        }
        if (Services.isTestMode()) {
            val sdkVersion = CAS.getSDKVersion()
            // The mask is logged in binary, so 0b110 prints as "110".
            val enabledVariants = enabledTypes.toString(2)
            val message = "complete in TEST AD MODE for enabled placements: " + enabledVariants +
                    "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\nMake sure you replace these test ad mode to FALSE before publishing your app.\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            Log.println(Log.ERROR, "CAS.AI", "Initialization [$sdkVersion] $message")
        } else {
            val sdkVersion = CAS.getSDKVersion()
            val enabledVariants = enabledTypes.toString(2)
            val message = "complete with id: $managerId for enabled placements: $enabledVariants in ${config.countryCode}"
            Log.println(Log.DEBUG, "CAS.AI", "Initialization [$sdkVersion] $message")
        }
        config.isApplied = true
        Services.getLogger().updateConfig(config)

        initialized = true
        // Each banner controller is recreated with the final config and banner prices. The flags
        // of every size are combined with OR and persisted when nonzero.
        val bannerSizesFlags = bannerAds.let {
            val map = HashMap<AdSize, BannerController>(it.size)
            for ((size, controller) in it) {
                map[size] = controller.recreate(config, config.bannerPrices)
            }
            bannerAds = map
            var flags = 0
            for ((size, _) in it) {
                flags = flags or CASHelper.sizeToFlag(size)
            }
            flags
        }
        if (bannerSizesFlags != 0) {
            SettingsStore.addBannerSizes(Services.getPreferences(), bannerSizesFlags)
        }
        // The full-screen controllers are swapped for versions built with their own price arrays.
        interstitialAd = interstitialAd.reconfigure(config, config.interstitialPrices)
        rewardedAd = rewardedAd.reconfigure(config, config.rewardedPrices)
        for (unit in config.networks) {
            unit.freeMemory()
        }
        // Listeners are fired on the main thread through `call()`, and only when at least one is
        // waiting.
        if (initListeners.root != null) {
            CASHandler.awaitMain(0L, ManagerTask(FIRE_INITIALIZE_LISTENERS, null, null))
        }
    }

    /**
     * Implements both interfaces: `CASHandler.awaitMain` needs the `Callable` form for listener
     * firing, and posted work goes through `run()`.
     */
    inner class ManagerTask : Runnable, Callable<Any> {

        private val action: Byte
        private val payload: Any?
        private val extra: Any?

        internal constructor(action: Byte, payload: Any?, extra: Any?) {
            this.action = action
            this.payload = payload
            this.extra = extra
        }

        override fun call(): Any {
            when (action) {
                FIRE_INITIALIZE_LISTENERS -> {
                    val initConfig = initialConfiguration
                    var node = initListeners.root
                    while (node != null) {
                        // The next node is read before the callback runs. Each listener's
                        // exception is caught and logged, so one failing listener cannot stop the
                        // rest.
                        val next = node.next
                        try {
                            (node.value as InitializationListener).onCASInitialized(initConfig)
                        } catch (t: Throwable) {
                            Log.e("CAS", "From event", t)
                        }
                        node = next
                    }
                    // After "Connection failed" the listeners are kept so that a later successful
                    // result reaches them too.
                    if (initConfig.error != "Connection failed") {
                        initListeners.clear()
                    }
                }
            }
            return Unit
        }

        override fun run() {
            when (action) {
                ENABLE_TYPE -> updateTypeEnabled(payload as AdType, extra as Boolean)
                INITIALIZE -> startInitialization(payload as ManagerBuilderImpl)
                COMPLETE_INITIALIZATION -> completeInitialization()
                LOAD_INTERSTITIAL_AD -> interstitialAd.apply {
                    prepareLoad()
                    load()
                }
                LOAD_REWARDED_AD -> rewardedAd.apply {
                    prepareLoad()
                    load()
                }
                SHOW_FULLSCREEN_AD -> (payload as FullScreenContentWrapper).show(extra as Activity)
                SHOW_BANNER_AD -> showBanner(
                    payload as CASBannerInternal,
                    extra as? ContentCallback
                )
                ADD_LISTENER -> Services.setManagerCallback(ManagerCallback(this@MediationManagerImpl, payload as AdCallback))
                // The shared callback is cleared only when it has no manager or belongs to this
                // one; a callback owned by another manager stays in place.
                REMOVE_LISTENER -> {
                    val callback = Services.getManagerCallback()
                    if (callback == null || callback.getManager() == null ||
                        callback.getManager() == this@MediationManagerImpl
                    ) {
                        Services.setManagerCallback(null)
                    }
                }
                // The event is forwarded only if a shared manager callback is set.
                SHOW_AD_BUFFERED -> Services.getManagerCallback()?.onShowBuffered()
            }
        }

    }

}

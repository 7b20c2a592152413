/*
 * Builds the ad mediation manager from options collected by the fluent `with…` calls, which only
 * store values and return the same builder. `initialize` then picks a path from the current
 * process. In the main process it validates the ID, reuses a manager already registered under that
 * ID, or creates a `MediationManagerImpl`, which reads this builder's fields. In any other process
 * it only prepares adapters and returns a `FallbackManager`.
 */
package com.velvovik.internal.impl

import android.app.Application
import android.util.Log
import com.velvovik.internal.ErrorReporter
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.ContextServiceImpl
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.CASUtilities
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

internal class ManagerBuilderImpl : CAS.ManagerBuilder {

    internal var listener: InitializationListener? = null
        private set

    internal var casId = ""
        private set

    /**
     * Bits 1, 2 and 4, which `MediationManagerImpl.updateTypeEnabled` maps to banner, interstitial
     * and rewarded, so every type starts enabled.
     */
    internal var adTypeFlags = 0b111
        private set

    internal var userId = ""
        private set

    internal var extras = HashMap<String, Any?>()
        private set

    internal var contextService: ContextService? = null
        private set

    internal var testAdMode = false
        private set

    internal var consentFlow: ConsentFlow? = null
        private set

    /**
     * `startInitialization` joins this key with `mediationValue` as "key_value" when this key is
     * non-null.
     */
    internal var mediationKey: String? = null
        private set

    internal var mediationValue: String? = null
        private set

    override fun initialize(application: Application): MediationManager {
        // A context service stored by an earlier `initialize` call takes precedence over building
        // a new one from the application.
        val service = contextService
        return if (service != null) initialize(service)
        else initialize(ContextServiceImpl(application, null))
    }

    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        // Resetting first means the call replaces the set instead of adding to it; an empty
        // argument list leaves no type enabled.
        adTypeFlags = 0
        for (type in adTypes) {
            adTypeFlags = adTypeFlags or type.toFlag()
        }
        return this
    }

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withCompletionListener(listener: InitializationListener): CAS.ManagerBuilder {
        this.listener = listener
        return this
    }

    override fun withTestAdMode(isTest: Boolean): CAS.ManagerBuilder {
        this.testAdMode = isTest
        return this
    }

    internal fun initialize(service: ContextService): MediationManager {
        // Only the main process creates or reuses a real manager.
        return if (CASUtilities.isMainProcess(service.application)) {
            contextService = service
            Services.setContextService(service)
            if (casId.isEmpty()) {
                // Test mode substitutes a fixed ID so initialization can go on without one.
                if (testAdMode) casId = "demo" else {
                    Log.e("CAS.AI", "The CAS ID cannot be empty. You can use .withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application.")
                    // With a listener, the error arrives through the callback with a fallback
                    // manager; without one, initialization throws.
                    if (listener != null) {
                        val manager = FallbackManager("Invalid")
                        listener?.onCASInitialized(InitialConfiguration("Not registered ID", manager, null, false))
                        return manager
                    } else {
                        throw RuntimeException("The CAS ID cannot be empty. You can use .withCasId(BuildConfig.APPLICATION_ID) to set CAS ID for your application.")
                    }
                }
            }
            // A manager registered under the same ID is returned instead of a second one. A new
            // listener is called at once if that manager has finished, or queued on its
            // `initListeners` otherwise.
            val old = Services.findManager(casId)
            if (old != null) {
                if (Services.isDebugMode()) {
                    Log.d("CAS.AI", "MediationManager with ID $casId already initialized")
                }
                listener?.also {
                    if (old.isInitialized) {
                        it.onCASInitialized(old.initialConfiguration)
                    } else {
                        old.initListeners.add(it)
                    }
                }
                return old
            }
            // The constructor registers the manager with `Services` and posts its own
            // initialization task.
            MediationManagerImpl(this)
        } else {
            Services.getLogger()
            Log.d("CAS.AI", "Second process initialized!\nThe second process could be created by services such as Yandex App Metric.\n" +
                    "The code in the Application.onCreate() method runs for each processes.\nMake sure the third party libraries is initialized in the main process only.")
            // Adapters are prepared so the named adapter can be looked up. A missing adapter class
            // is ignored, and any other failure is only reported, so this path always ends by
            // returning a fallback manager.
            Services.prepareAdapters()
            try {
                AdapterRegistry.findAdapter("Yandex")?.initMainFromSecondProcess(service.application)
            } catch (e: NoClassDefFoundError) {
                // Adapter is not available
            } catch (e: ClassNotFoundException) {
                // Adapter is not available
            } catch (t: Throwable) {
                ErrorReporter.logError(t, "Init second process: ", "CAS.AI", t)
            }
            FallbackManager(casId)
        }
    }

}

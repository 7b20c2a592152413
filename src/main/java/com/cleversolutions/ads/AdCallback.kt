/*
 * Callbacks for one fullscreen show, load results reported by ad type, and the configuration a
 * manager delivers once it has initialized.
 */
package com.cleversolutions.ads

interface AdCallback {
    fun onShown() {}

    fun onShowFailed(message: String) {}

    /** A rewarded ad's reward is earned. */
    fun onComplete() {}

    fun onClosed() {}
}

interface AdLoadCallback {
    fun onAdLoaded(type: AdType)

    fun onAdFailedToLoad(type: AdType, error: String)
}

/**
 * In the tests, error is null after a successful start and holds a message such as "Not registered
 * ID" or "Connection failed" otherwise.
 */
class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val countryCode: String?,
    val isConsentRequired: Boolean
)

fun interface InitializationListener {
    fun onCASInitialized(config: InitialConfiguration)
}

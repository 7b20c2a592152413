package com.velvovik.internal.services

import com.cleversolutions.ads.AdCallback
import com.velvovik.internal.impl.MediationManagerImpl
import java.lang.ref.WeakReference

/** The app's callback for every fullscreen ad that one manager shows. */
internal class ManagerCallback(manager: MediationManagerImpl, private val callback: AdCallback) {

    /**
     * Held weakly so the manager is not kept alive; getManager may return null.
     */
    private val manager = WeakReference(manager)

    fun getManager() = manager.get()

    /**
     * A buffered show reaches the app's callback as onShown.
     */
    fun onShowBuffered() = callback.onShown()
}

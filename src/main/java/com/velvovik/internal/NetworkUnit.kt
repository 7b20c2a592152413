/*
 * Holds one network name from the remote config and resolves its adapter, caching the adapter once
 * it is found.
 */
package com.velvovik.internal

import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.mediation.MediationAdapter

/** One network of the remote configuration. */
internal class NetworkUnit {

    var net = ""

    @Transient
    private var adapter: MediationAdapter? = null

    /**
     * A miss is not cached, so later calls search the registry again.
     */
    fun findAdapter() = adapter ?: AdapterRegistry.findAdapter(net)?.also { adapter = it }

    fun freeMemory() {
        adapter = null
    }
}

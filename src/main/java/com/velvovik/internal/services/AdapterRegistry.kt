/*
 * Finds adapters with ServiceLoader once, on first use, and keys them by net; if two adapters
 * share a net, associateBy keeps the last one.
 */
package com.velvovik.internal.services

import com.velvovik.mediation.MediationAdapter
import java.util.ServiceLoader

internal object AdapterRegistry {

    val adapters by lazy {
        ServiceLoader.load(MediationAdapter::class.java, MediationAdapter::class.java.classLoader)
            .associateBy { it.net }
    }

    fun findAdapter(net: String) = adapters[net]
}

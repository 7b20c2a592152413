/*
 * Entry point of the SDK: each buildManager call returns a new ManagerBuilderImpl, the
 * with-methods configure it, and initialize returns the MediationManager for its settings.
 */
package com.cleversolutions.ads.android

import android.app.Application
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.velvovik.internal.impl.ManagerBuilderImpl

object CAS {

    @JvmStatic
    fun getSDKVersion() = "1.0"

    @JvmStatic
    fun buildManager(): ManagerBuilder = ManagerBuilderImpl()

    interface ManagerBuilder {
        fun initialize(application: Application): MediationManager

        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        fun withCasId(casId: String): ManagerBuilder

        fun withCompletionListener(listener: InitializationListener): ManagerBuilder

        fun withTestAdMode(isTest: Boolean): ManagerBuilder
    }
}

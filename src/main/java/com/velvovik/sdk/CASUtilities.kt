/*
 * A process counts as main when its name equals the package name; "pkg:second" does not.
 */
package com.velvovik.sdk

import android.app.Application

object CASUtilities {

    @JvmStatic
    fun isMainProcess(application: Application) = Application.getProcessName() == application.packageName
}

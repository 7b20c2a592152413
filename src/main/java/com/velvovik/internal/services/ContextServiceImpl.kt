/*
 * Gives the activity as context when one was passed, otherwise the application.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import com.velvovik.mediation.ContextService

internal class ContextServiceImpl(
    override val application: Application,
    private val activity: Activity?
) : ContextService {

    override val context: Context
        get() = activity ?: application
}

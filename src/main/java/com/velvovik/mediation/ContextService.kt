/*
 * Gives adapters the application and a context to work with.
 */
package com.velvovik.mediation

import android.app.Application
import android.content.Context

interface ContextService {
    val application: Application
    val context: Context
}

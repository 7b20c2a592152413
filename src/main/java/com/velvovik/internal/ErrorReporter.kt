/*
 * Logs an error at error level, with the throwable appended to the message.
 */
package com.velvovik.internal

import android.util.Log

internal object ErrorReporter {

    fun logError(error: Throwable, message: String, tag: String, cause: Throwable?) {
        Log.e(tag, message + error, cause)
    }
}

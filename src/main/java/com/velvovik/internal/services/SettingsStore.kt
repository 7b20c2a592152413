/*
 * Saves the enabled ad types and adds banner size flags in the shared preferences.
 */
package com.velvovik.internal.services

import android.content.SharedPreferences

internal object SettingsStore {

    fun saveEnabledTypes(prefs: SharedPreferences, flags: Int) {
        prefs.edit().putInt("enabledTypes", flags).apply()
    }

    fun addBannerSizes(prefs: SharedPreferences, flags: Int) {
        // Or-ing keeps earlier bits: a stored 1 with new flags of 2 becomes 3.
        prefs.edit().putInt("bannerSizes", prefs.getInt("bannerSizes", 0) or flags).apply()
    }
}

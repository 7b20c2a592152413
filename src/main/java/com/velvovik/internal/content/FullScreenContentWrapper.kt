/*
 * Runs one fullscreen show. show sets the requested orientation and, on the UI thread, asks the
 * controller to place its ad in the activity's decor view, passing this wrapper as the callback.
 * Each event is passed on to the caller's listener. onShown also tells the controller's manager
 * through onShowBuffered. Closing an interstitial records the time in a companion field that all
 * wrappers share, and remainingIntervalMillis uses it to work out how long the next interstitial
 * must wait.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.velvovik.internal.mediation.MediationAdController
import com.velvovik.internal.services.Services

/** One fullscreen show: passes each event to the listener. */
internal class FullScreenContentWrapper(
    private val controller: MediationAdController,
    private val listener: AdCallback?
) : ContentCallback {

    /**
     * UNSPECIFIED leaves the activity free to rotate, unless setOrientation runs first.
     */
    private var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    fun show(activity: Activity) = activity.runOnUiThread {
        activity.requestedOrientation = orientation
        controller.show(activity.window.decorView as ViewGroup, this)
    }

    override fun onShown() {
        listener?.onShown()
        controller.manager?.onShowBuffered()
    }

    override fun onShowFailed(message: String) {
        listener?.onShowFailed(message)
    }

    override fun onComplete() {
        listener?.onComplete()
    }

    override fun onClosed() {
        // The interval between interstitials starts when one closes.
        if (controller.type == AdType.Interstitial) lastClosedMillis = System.currentTimeMillis()
        listener?.onClosed()
    }

    companion object {
        @Volatile
        private var lastClosedMillis = 0L

        /**
         * Example: with a 60-second interval and a close 10 s ago, the result is 50000; a positive
         * result means the interval has not passed, and with no close recorded it is negative.
         */
        fun remainingIntervalMillis() =
            lastClosedMillis + (Services.config?.interstitialInterval ?: 0) * 1000L - System.currentTimeMillis()
    }
}

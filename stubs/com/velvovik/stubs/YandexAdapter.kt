// Stand-in for the Yandex ad network, which is not rebuilt: it fills every request with a plain grey
// view saying "Ad"; a tap closes a fullscreen ad, a rewarded one completing first.
package com.velvovik.stubs

import android.app.Application
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.mediation.MediationAd
import com.velvovik.mediation.MediationAdapter

class YandexAdapter : MediationAdapter("Yandex") {

    override fun initMainFromSecondProcess(application: Application) {
        Log.i("Yandex", "initMainFromSecondProcess ran")
    }

    override fun loadAd(type: AdType, size: AdSize?) = MediationAd { container, callback ->
        Handler(Looper.getMainLooper()).post {
            val view = TextView(container.context)
            view.text = "Ad"
            view.setTextColor(Color.WHITE)
            view.setBackgroundColor(Color.GRAY)
            if (type == AdType.Banner) container.removeAllViews() else view.setOnClickListener {
                container.removeView(view)
                if (type == AdType.Rewarded) callback?.onComplete()
                callback?.onClosed()
            }
            container.addView(view)
            callback?.onShown()
        }
    }
}

// Example: an app screen that starts a manager in test ad mode, shows a banner and an interstitial.
package com.velvovik.examples

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.impl.CASBannerInternal
import com.velvovik.internal.impl.ManagerBuilderImpl

class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = FrameLayout(this)
        setContentView(layout)
        // The completion listener creates the banner and requests the interstitial, so neither is
        // attempted before the manager reports its configuration.
        val builder = CAS.buildManager().withTestAdMode(true).withCompletionListener { config ->
            Log.i("Example", "Initialized ${config.manager.managerID}, error: ${config.error}")
            // The banner loads only through a MediationManagerImpl; with any other manager
            // loadNextAd does nothing.
            val banner = CASBannerInternal(this, config.manager, AdSize.BANNER)
            layout.addView(banner)
            banner.loadNextAd()
            config.manager.loadInterstitial()
        }
        (builder as ManagerBuilderImpl).extras["testMediationData"] = """{"networks":[{"net":"Yandex"}]}"""
        val manager = builder.initialize(application)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                Log.i("Example", "$type loaded")
                // Each interstitial is shown as soon as it loads; banner loads are only logged.
                if (type == AdType.Interstitial) manager.showInterstitial(this@ExampleActivity, object : AdCallback {
                    override fun onShown() {
                        Log.i("Example", "Interstitial shown")
                    }

                    override fun onShowFailed(message: String) {
                        Log.i("Example", "Interstitial failed: $message")
                    }
                })
            }

            override fun onAdFailedToLoad(type: AdType, error: String) {
                Log.i("Example", "$type failed to load: $error")
            }
        })
    }
}

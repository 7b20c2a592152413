// Runs the example screen on Robolectric's Android and prints its log.
package com.velvovik.examples

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        // 300 rounds of idling the main looper, 10 ms apart (about 3 s), so posted callbacks and
        // loads can run and log.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

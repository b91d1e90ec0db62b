package com.ad.app

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Lets the app run until [condition] holds: the main looper's clock moves on in small steps (so
 * delays and posted work run) while the stub server answers on its own threads.
 */
fun AndroidComposeTestRule<*, *>.settleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "the app did not settle in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

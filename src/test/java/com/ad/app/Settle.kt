package com.ad.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.Shadows.shadowOf

/**
 * Lets the app run until [condition] holds: the main looper's clock and the test's composition
 * clock move on in small steps (so delays and posted work run, also in the coroutines of a
 * composition) while the stub server answers on its own threads.
 */
fun AndroidComposeTestRule<*, *>.settleUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "the app did not settle in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        mainClock.advanceTimeBy(50)
        Thread.sleep(10)
    }
}

/**
 * The compose rule whose composition effects resume on the main thread, as in the app, for pages
 * whose dialogs load in a composition's effect: by default effects resume on the thread that ends
 * the network call, where their writes race the dialog's composition and can be missed by it.
 */
@OptIn(ExperimentalTestApi::class)
inline fun <reified A : ComponentActivity> appComposeRule() = createAndroidComposeRule<A>(StandardTestDispatcher())

package com.ad.app

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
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
 * Runs [block] off the main thread while the main looper goes on, so that work the app holds on
 * the main thread (a started splash holding a lock, say) can finish; returns its result.
 */
fun <T> AndroidComposeTestRule<*, *>.awaitApp(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    settleUntil { job.isCompleted }
    return runBlocking { job.await() }
}

/*
 * Makes each string key proceed at most once per interval, suspending callers that arrive early
 * until that key's stored deadline passes. Deadlines live in a map that is read and written only
 * under one mutex, and the interval and clock are injected lambdas read on every call.
 */
package ads.core

import android.os.SystemClock
import app.model.AdDisplayConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Rate limiter for ad requests to prevent requesting ads too frequently.
 *
 * Thread-safe: all per-key throttle operations are guarded by a shared [Mutex]
 *
 * Usage example:
 * ```
 * val rateLimiter = RateLimiter()
 *
 * suspend fun loadAdExample(adId: String) {
 *     rateLimiter.throttle(adId) // Throttles the ad load operation
 *     // Safely load the ad...
 * }
 * ```
 *
 * @param intervalMillis returns the throttle interval. Defaults to
 * [AdDisplayConfig.bannerRequestIntervalMs].
 * @param clock returns the current monotonic time in milliseconds. Defaults to
 * [SystemClock.elapsedRealtime].
 */
class RateLimiter(
    private val intervalMillis: () -> Long = { AdDisplayConfig.bannerRequestIntervalMs },
    private val clock: () -> Long = SystemClock::elapsedRealtime
) {

    /**
     * Shared mutex guarding [lastRunTimes].
     */
    private val mutex = Mutex()

    /**
     * Key: adId, Value: earliest time in milliseconds at which the next call for that key may proceed
     */
    private val lastRunTimes = mutableMapOf<String, Long>()

    /**
     * Throttles ad requests for a specific adId
     * If called again within the set interval for the same adId, it will wait until the interval has passed
     *
     * @param key Unique identifier for the ad placement
     * @return Unit - suspends until the delay is complete if needed
     */
    suspend fun throttle(key: String) {
        // The lock stays held through the delay, so calls for any key queue until the current
        // caller has waited and stored its new deadline.
        mutex.withLock {
            val currentTime = clock()
            // An unseen key counts as deadline 0, so its first call does not wait while the clock
            // reads zero or more.
            val lastUsed = lastRunTimes[key] ?: 0L

            // Calculate how long to wait
            val waitTime = lastUsed - currentTime

            // Wait if necessary
            if (waitTime > 0L) {
                // With a stored deadline of 5000 and a clock of 3200, this suspends for 1800 ms;
                // the clock is then re-read, so the next deadline is about 5000 plus the interval.
                delay(waitTime)
            }

            // Record when the next call for this key may run
            lastRunTimes[key] = clock() + intervalMillis();
        }
    }
}

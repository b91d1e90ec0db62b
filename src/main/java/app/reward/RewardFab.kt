/*
 * Turns reward-button data, the current time and SDK readiness into one display state, and formats
 * seconds as clock text. resolveFabState checks its cases in a fixed order, and the first match
 * wins. A server timestamp drives the countdown when it is set; otherwise the last show time plus
 * the interval does.
 */
package app.reward

import java.util.Locale
import kotlin.math.ceil

/**
 * Negative input counts as zero, and hours appear only when nonzero: 3725 gives "1:02:05" and 125
 * gives "02:05". Locale.US keeps the digits ASCII.
 */
internal fun formatTime(seconds: Int): String {
    val total = seconds.coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%02d:%02d", m, s)
}
internal fun resolveFabState(data: RewardFabData, nowMs: Long, sdkReady: Boolean): RewardFabState {
    if (!data.visible) return RewardFabState.Hidden
    if (data.loading) return RewardFabState.Loading
    if (!sdkReady) return RewardFabState.NotReady
    // A dailyLimit of zero or less means no count limit applies.
    if (data.dailyDone || (data.dailyLimit > 0 && data.todayCount >= data.dailyLimit)) return RewardFabState.DailyDone
    val serverNext = data.nextAvailableAt
    if (serverNext != null && serverNext > nowMs) {
        val remainSec = (serverNext - nowMs) / 1000.0
        // Partial seconds round up, so 1500 ms left shows 2 and never 0 while waiting.
        val remaining = ceil(remainSec).toInt()
        // The total is never below the remaining time: with intervalSec 30 and 45 s left, it is
        // 45.
        return RewardFabState.Countdown(remaining, maxOf(data.intervalSec, remaining))
    }
    // Fall back to a local countdown based on the last time the ad was shown
    val interval = data.intervalSec.coerceAtLeast(0)
    if (interval > 0 && data.lastShownAt > 0L) {
        val localNext = data.lastShownAt + interval * 1000L
        if (localNext - nowMs > 0L) {
            // With lastShownAt 10000, interval 60 and now 15500, localNext is 70000 and 54.5 s
            // rounds up to 55.
            val remaining = ceil((localNext - nowMs) / 1000.0).toInt().coerceIn(1, interval)
            return RewardFabState.Countdown(remaining, interval)
        }
    }
    if (data.playable) return RewardFabState.Playable
    return RewardFabState.Unavailable(data.unavailableReason ?: "暂时不可观看，请稍后再试")
}

/*
 * Reloads a LeaderboardViewModel's first page on a timer for as long as the given scope is active.
 */
package leaderboard

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

/** Refreshes now unless already loading, then again after each server-provided interval in seconds. */
class PeriodicRefresher(
    private val container: LeaderboardViewModel,
    private val scope: CoroutineScope,
) {
    suspend fun run() {
        if (!container.state.loading) container.onLocaleChanged()
        while (scope.isActive) {
            // Suspends until loaded data is present, so the interval comes from the latest page;
            // with 30 seconds the delay is 30000 ms.
            val seconds = snapshotFlow {
                container.state.data?.refreshSeconds
            }.filterNotNull().first()
            delay(seconds * 1000)
            container.onLocaleChanged()
        }
    }
}

/*
 * Reloads the leaderboard, then loops while active, sleeping the current page's refresh interval
 * and reloading unless a first load is in progress.
 */
package leaderboard

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

internal object BalancePoller {
    fun readBalance(viewModel: LeaderboardViewModel): Long? = viewModel.state.data?.refreshSeconds

    suspend fun CoroutineScope.poll(viewModel: LeaderboardViewModel) {
        if (!viewModel.state.loading) viewModel.reload()
        while (isActive) {
            // A null page suspends the loop until one arrives; 30 seconds becomes a 30000 ms
            // delay.
            val seconds = snapshotFlow { readBalance(viewModel) }
                .filterNotNull()
                .first()
            delay(seconds * 1000)
            if (!viewModel.state.loading) viewModel.reload()
        }
    }
}

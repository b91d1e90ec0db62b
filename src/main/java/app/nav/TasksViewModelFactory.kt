/*
 * Builds a LeaderboardViewModel from the shared AppContainer for any requested class; modelClass
 * and extras are never read before the unchecked cast to T.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppContainer
import leaderboard.LeaderboardViewModel

internal class TasksViewModelFactory(
    private val container: AppContainer
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        LeaderboardViewModel(container) as T
}

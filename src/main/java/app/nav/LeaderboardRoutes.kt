/*
 * The leaderboard route of the graph: TasksDestination's leaderboard content on the route's own
 * entry, with the timed refresh (PeriodicRefresher at the page's refresh_seconds) while the page is
 * resumed.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.startup.AppContainer
import leaderboard.LeaderboardViewModel
import leaderboard.PeriodicRefresher

@Composable
internal fun AnimatedContentScope.LeaderboardScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("leaderboard") }
    val vm: LeaderboardViewModel = viewModel(factory = TasksViewModelFactory(container))
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(vm, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { PeriodicRefresher(vm, this).run() }
    }
    with(remember(navController, container) { TasksDestination(navController, container) }) { TasksContent(entry) }
}

/*
 * Registers the "tasks" route. Its content gets a LeaderboardViewModel from the current
 * ViewModelStoreOwner through TasksViewModelFactory and draws LeaderboardScreen with it. Back goes
 * through navigateBack with the container's style and feature set; participating navigates to
 * "tasks".
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import app.startup.AppContainer
import leaderboard.LeaderboardScreen
import leaderboard.LeaderboardViewModel

internal class TasksDestination(
    private val controller: NavHostController,
    private val container: AppContainer
) {
    fun graph(builder: NavGraphBuilder) {
        builder.composable(
            route = "tasks"
        ) { entry -> TasksContent(entry) }
    }

    @Composable
    fun AnimatedContentScope.TasksContent(entry: NavBackStackEntry) {
        // The owner keeps the model across recompositions, so the factory runs only when that
        // owner has no LeaderboardViewModel yet.
        val tasks: LeaderboardViewModel = viewModel(
            viewModelStoreOwner = LocalViewModelStoreOwner.current
                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
            factory = TasksViewModelFactory(container)
        )
        // Each pushed "tasks" entry is its own ViewModelStoreOwner, so participating from one page
        // gives the new page a separate view model.
        LeaderboardScreen(
            vm = tasks,
            onBack = { navigateToRoot(controller, container) },
            onParticipate = { navigateToTasks(controller) }
        )
    }

    private companion object {
        fun navigateToRoot(controller: NavHostController, container: AppContainer) {
            // The graph's back: the page's configured target, else the previous page, else home.
            controller.navigateBack(modules = container.remoteConfig.style, gate = container.tokenSource.featureSet)
        }
        fun navigateToTasks(controller: NavHostController) {
            // Called from the leaderboard (LeaderboardRoutes draws TasksContent on "leaderboard"):
            // opens the graph's "tasks" page; with no launch options, it is pushed on top.
            controller.navigate("tasks")
        }
    }
}

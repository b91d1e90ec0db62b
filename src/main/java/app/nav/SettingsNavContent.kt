package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.task.settingsDistribution

/**
 * Hosts the settings distribution screen and maps its three callbacks to navigation.
 */
class SettingsNavContent(private val container: AppContainer, private val controller: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val taskClient = container.taskClient

        settingsDistribution(
            taskClient = taskClient,
            onBack = { navigateToRoute(controller, container) },
            onRouteSelect = { name -> navigateToRouteArg(controller, name) },
            onRouteSearch = { query -> navigateToRouteLookup(controller, query) },
        )
    }

    companion object {

        /**
         * Back returns to the page below, or to the task hall when the search is the only page.
         */
        private fun navigateToRoute(controller: NavHostController, c: AppContainer) {
            if (!controller.popBackStack()) controller.navigateSafely("tasks")
        }

        /** A selected task opens its detail. */
        private fun navigateToRouteArg(controller: NavHostController, path: String) {
            controller.navigateSafely(RoutePaths.taskRoute(path))
        }

        /** A search from elsewhere opens the task search. */
        fun navigateToRouteLookup(controller: NavHostController, path: String) {
            controller.navigateSafely("task-search")
        }
    }
}

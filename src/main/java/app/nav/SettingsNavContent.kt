package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import screens.settingsDistribution
import routes.PathEncoder
import di.AppContainer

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
         * Back replaces the stack position with the container's start route and default args
         * instead of popping.
         */
        private fun navigateToRoute(controller: NavHostController, c: AppContainer) {
            AppNav.navigateTo(controller, null, c.routes.startRoute, c.settings.defaultArgs)
        }

        private fun navigateToRouteArg(controller: NavHostController, path: String) {
            AppNav.navigateToPath(controller, PathEncoder.encodeRoute(path), null)
        }

        /**
         * Search queries are encoded with encodeId, while selected names on the line above use
         * encodeRoute.
         */
        fun navigateToRouteLookup(controller: NavHostController, path: String) {
            AppNav.navigateToPath(controller, PathEncoder.encodeId(path), null)
        }
    }
}

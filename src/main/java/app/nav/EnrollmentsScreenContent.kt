/*
 * Binds the enrollments route to the viewWork screen, handing it the container's task client and
 * three callbacks: back pops one entry, the enroll action opens the "enrollments" route again, and
 * selecting a name opens that task's route through navigateSafely. The companion helpers hold
 * every navigation call the screen makes.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import screens.viewWork
import app.startup.AppContainer

class EnrollmentsScreenContent(private val container: AppContainer, private val controller: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val taskClient = container.taskClient

        viewWork(
            taskClient = taskClient,
            onBack = { popBack(controller) },
            onEnrollClick = { navigateToEnrollments(controller) },
            onRouteSelect = { name -> navigateToRouteArg(controller, name) },
        )
    }

    companion object {
        private fun popBack(controller: NavHostController) { controller.popBackStack() }

        /**
         * Plain navigate without options, so each call adds a new back-stack entry for the route.
         */
        fun navigateToEnrollments(controller: NavHostController) { controller.navigate("enrollments") }

        private fun navigateToRouteArg(controller: NavHostController, path: String) {
            // The name is the task id; it opens that task's route.
            controller.navigateSafely(RoutePaths.taskRoute(path))
        }
    }
}

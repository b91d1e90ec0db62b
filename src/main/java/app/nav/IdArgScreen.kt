/*
 * Shows the profile screen for the current back-stack entry's id argument. Back does not pop; it
 * goes through AppNav.navigateTo to the container's start route with its default arguments.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import profile.profileScreen
import di.AppContainer

class IdArgScreen(private val controller: NavHostController, private val container: AppContainer) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or id key yields an empty string instead of null, so
        // profileScreen always gets a String.
        val idArg = entry.arguments?.getString("id") ?: ""

        profileScreen(
            idArg = idArg,
            onBack = { navigateBack(controller, container) },
        )
    }

    companion object {
        private fun navigateBack(controller: NavHostController, c: AppContainer) {
            AppNav.navigateTo(controller, null, c.routes.startRoute, c.settings.defaultArgs)
        }
    }
}

/*
 * Shows the statefulInput screen for a given reading panel. Each query change is written through
 * AppNav.writeString into a MutableState passed in by the caller, so whoever created that state
 * reads the latest query. Back goes to the container's start route with its default arguments
 * instead of popping the stack.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import reading.ReadingPanel
import screens.statefulInput
import di.AppContainer

class StatefulInputScreen(private val panel: ReadingPanel, private val controller: NavHostController, private val container: AppContainer, private val state: MutableState<String>) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        statefulInput(
            panel = panel,
            onQueryChange = { query -> updateInput(state, query) },
            onBack = { navigateBack(controller, container) },
        )
    }

    companion object {
        private fun updateInput(state: MutableState<String>, query: String) { AppNav.writeString(state, query) }

        private fun navigateBack(controller: NavHostController, c: AppContainer) {
            AppNav.navigateTo(controller, null, c.routes.startRoute, c.settings.defaultArgs)
        }
    }
}

/*
 * Builds one navigation destination from a view model supplied through the app container, shown
 * inside a scaffold with the Mine tab marked selected. Tab picks and reading selections both go
 * back through the shared navigation helpers with the same route set.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.ui.components.StyledScaffold
import app.ui.components.ContentType
import app.ui.components.ReadingSelection
import app.ui.mine.MainViewModel

import app.di.AppContainer

/** Destination entry for the "Mine" tab: obtains the view model and shows the styled scaffold. */
class StyledNavEntry(
    private val navController: NavHostController,
    private val set: Set<String>,
    private val container: AppContainer,
) {
    @Composable
    fun renderEntry(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory is used only when the current store owner has no MainViewModel yet, so
        // recompositions reuse the same instance.
        val viewModel: MainViewModel = viewModel(
            factory = ViewModelFactory(container),
        )

        StyledScaffold(
            selected = ContentType.Mine,
            onSelect = { onTabSelected(navController, set, it) },
            onEvent = { onEvent(navController, set, it) },
        ) {
            // The body receives the same view model, controller and set as this entry.
            NavGraphContent(viewModel, navController, set).Content()
        }
    }

    companion object {
        private fun onTabSelected(navController: NavHostController, set: Set<String>, it: ContentType) { navigateWithSet(navController, set, tabRoute(it)) }
        private fun onEvent(navController: NavHostController, set: Set<String>, it: ReadingSelection) { handleNavEvent(navController, it, set) }
    }
}

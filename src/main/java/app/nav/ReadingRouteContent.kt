/*
 * Renders the reading screen for a navigation destination, using a CollectionUtils view model
 * built by ReadingViewModelFactory without a key. The view model and nav controller are turned
 * into remembered callbacks. Entering marks the route set with "reading", and the navigate
 * callback jumps top-level to the home route and arguments from the container. Syncing pushes the
 * model's current state back into it. Each callback is remembered on the objects it captures, so
 * it is replaced only when those change.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.reading.CollectionUtils
import app.reading.ReadingScreen

internal class ReadingRouteContent(
    private val routes: Set<String>,
    private val controller: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        showReadingScreen(
            scope = scope,
            entry = entry,
        )
    }

    @Suppress("ComposableNaming", "FunctionName")
    @Composable
    fun showReadingScreen(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val vm = viewModel<CollectionUtils>(
            factory = ReadingViewModelFactory(container),
        )
        val listState = vm.state
        val onEnter = remember(routes, controller) { { markReadingRoute(routes, controller) } }
        val onItem = remember(vm) { ReadingItemFunction(vm) }
        val onLoad = remember(vm) { ReadingLoadFunction(vm) }
        val onNavigate = remember(controller, container) { { navigateToRoute(controller, container) } }
        val onSync = remember(vm) { { syncState(vm) } }
        val onSyncAll = remember(vm) { ReadingSyncAllFunction(vm) }
        // The seventh parameter keeps its default, so the last callback is passed by name.
        ReadingScreen(
            listState,
            onEnter,
            onItem,
            onLoad,
            onNavigate,
            onSync,
            onSyncAll = onSyncAll,
        )
    }

    private fun markReadingRoute(routes: Set<String>, controller: NavHostController) {
        setRouteSet(routes, controller, "reading")
    }

    private fun navigateToRoute(controller: NavHostController, container: AppContainer) {
        controller.navigateTopLevel(
            route = container.navConfig().homeRoute(),
            args = container.navSettings().homeArgs(),
        )
    }

    private fun syncState(vm: CollectionUtils) {
        // The state is read when the callback runs, not at composition, so a sync sends whatever
        // current() returns at that moment.
        vm.sync(vm.state.current())
    }
}

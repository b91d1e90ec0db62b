/*
 * Hosts the category list destination: it builds a CategoryListViewModel from the container,
 * passes its UI state and callbacks to CategoryListScreen, and turns the screen's detail and back
 * events into navigation. Reloads come from resume events and from RefreshIndicator. Retry and
 * pull-to-refresh both go to refresh. Going home reads the session and settings at the moment back
 * is pressed.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.components.RefreshIndicator
import app.ui.category.CategoryListScreen
import app.ui.category.CategoryListViewModel
import app.routes.PathEncoder
import app.core.AppContainer

class CategoryListContent(
    private val navController: NavHostController,
    private val container: AppContainer
) {
    @Composable
    fun renderContent(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Ignores modelClass and extras and always returns a CategoryListViewModel built on the
        // container, so the unchecked cast holds only while the requested type is
        // CategoryListViewModel, as at the call below.
        class CategoryViewModelFactory(private val container: AppContainer) :
            ViewModelProvider.Factory {
            override fun <T: ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                @Suppress("UNCHECKED_CAST")
                return CategoryListViewModel(container) as T
            }
        }
        // viewModel returns the instance already held for this back stack entry, so the factory is
        // used only on the entry's first composition, and the factories built on later
        // recompositions go unused.
        val vm: CategoryListViewModel = viewModel(factory = CategoryViewModelFactory(container))
        val state = vm.getUiState()

        // Reload on resume unless a load is already running
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            // Calls getUiState again instead of reusing the state read above, so the loading check
            // sees the state at resume time rather than at the last composition.
            if (!vm.getUiState().isLoading()) vm.reload()
        }

        RefreshIndicator.observe({ vm.reload() })
        CategoryListScreen(
            state = state,
            onRetry = (vm::refresh),
            onDetail = { targetId -> navigateToDetail(navController, targetId) },
            onBack = { navigateToTaskHome(navController) },
            onRefresh = (vm::refresh),
            onSelectCategory = (vm::selectCategory),
            loadMore = (vm::loadMore)
        )
    }

    /**
     * The route string comes from PathEncoder, so the detail path format is defined there and not
     * here.
     */
    fun navigateToDetail(navController: NavHostController, targetId: String) {
        navController.navigateToRoute(PathEncoder.categoryItemPath(targetId))
    }

    private fun navigateToTaskHome(navController: NavHostController) {
        // Session and settings are fetched on each call, so home navigation always uses the
        // current values rather than values captured at composition.
        navController.navigateHome(
            session = container.sessionStore().currentSession(),
            settings = container.settingsStore().currentSettings()
        )
    }
}

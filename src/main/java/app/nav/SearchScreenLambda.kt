/*
 * Renders the search destination. The lambda gets an AdSlot view model from a private factory,
 * notifies it on resume, and passes its uiState and method references to SearchScreenBody. Opening
 * a result stores the reading context on the current back stack entry, then navigates by formatted
 * id.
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
import app.startup.AppContainer
import app.ui.search.AdSlot
import app.ui.search.SearchScreenBody
import route.IdFormatter

fun SearchScreenLambda(
    controller: NavHostController,
    appContainer: AppContainer,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { _ ->
        val searchViewModel: AdSlot = viewModel(factory = SearchViewModelFactory(appContainer))
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { searchViewModel.onResume() }
        val uiState = searchViewModel.uiState
        SearchScreenBody(
            uiState = uiState,
            onRefresh = searchViewModel::refresh,
            onInputChange = searchViewModel::onKeywordChange,
            onSearchTypeChange = searchViewModel::selectCategory,
            onHistoryClick = searchViewModel::submitHistory,
            onHistoryRefresh = searchViewModel::clearHistory,
            onOpenBook = { bookId ->
                controller.currentBackStackEntry?.savedStateHandle?.set("readingScope", "all")
                controller.currentBackStackEntry
                    ?.savedStateHandle
                    ?.set("readingCategory", searchViewModel.uiState.selectedCategory)
                controller.navigateToReading(IdFormatter.format(bookId))
            },
            onBackClick = {
                controller.navigateBackOrHome(
                    homeRoute = appContainer.preferences.homeRoute,
                    startTab = appContainer.tabSettings.startTab,
                )
            },
            onRefreshLoadMore = searchViewModel::loadMore,
        )
    }
}

private class SearchViewModelFactory(
    private val appContainer: AppContainer,
) : ViewModelProvider.Factory {
    /**
     * Always returns a new AdSlot whatever modelClass asks for, so the cast is valid only for
     * AdSlot requests.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        AdSlot(appContainer) as T
}

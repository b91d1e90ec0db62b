/*
 * Registers the "search" route and draws its screen. The route's content gets a SearchViewModel
 * from the current ViewModelStoreOwner through SearchViewModelFactory and wires every screen
 * callback to it. Opening an article first writes a reading scope and category into the current
 * back stack entry's saved state, then navigates to the article route. Back goes through
 * navigateBack with the container's style and feature set.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import app.startup.AppContainer
import app.ui.search.SearchScreen
import search.ui.SearchViewModel

internal class SearchDestination(
    private val controller: NavHostController,
    private val container: AppContainer
) {
    fun graph(builder: NavGraphBuilder) {
        builder.composable(
            route = "search"
        ) { entry -> SearchContent(entry) }
    }

    @Composable
    fun AnimatedContentScope.SearchContent(entry: NavBackStackEntry) {
        // Fails fast when no owner is provided; the factory is built on each recomposition, but
        // viewModel only calls it when the owner holds no SearchViewModel yet.
        val search: SearchViewModel = viewModel(
            viewModelStoreOwner = LocalViewModelStoreOwner.current
                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
            factory = SearchViewModelFactory(container)
        )
        SearchScreen(
            state = search.uiState,
            onRefresh = search::refresh,
            onKeywordChange = search::setQuery,
            onSelectCategory = search::updateQuery,
            onUseHistory = search::submitSearch,
            onClearHistory = search::clearSearch,
            onOpenArticle = { id -> openReadingItem(controller, search, id) },
            onBack = { navigateToOverview(controller, container) },
            onLoadMore = search::loadMore
        )
    }

    private fun openReadingItem(
        controller: NavHostController,
        search: SearchViewModel,
        id: String
    ) {
        // Written before navigating, while the current entry is still the search entry; after
        // navigate the current entry would be the article's.
        controller.currentBackStackEntry?.savedStateHandle?.set("readingScope", "all")
        // The category is read from uiState at tap time, so it is whichever category is selected
        // when the article is opened.
        controller.currentBackStackEntry?.savedStateHandle?.set(
            "readingCategory",
            search.uiState.categoryId
        )
        controller.navigateSafely(RoutePaths.articleRoute(id))
    }

    private companion object {
        /**
         * The back target (the page header's, else the first tab) is read when back is tapped, not
         * at composition.
         */
        fun navigateToOverview(controller: NavHostController, container: AppContainer) {
            controller.navigateBack(modules = container.remoteConfig.style, gate = container.tokenSource.featureSet)
        }
    }
}

/** The graph's search route: the destination's content above, drawn for the search entry of the back stack. */
@Composable
internal fun AnimatedContentScope.SearchScreen(navController: NavHostController, container: AppContainer) {
    // Keyed on the controller, so the lookup runs once per controller; getBackStackEntry throws if
    // no "search" entry is on the back stack.
    val entry = remember(navController) { navController.getBackStackEntry("search") }
    // A new SearchDestination is made on each recomposition; with() makes it the receiver so its
    // member extension SearchContent can be called here.
    with(SearchDestination(navController, container)) { SearchContent(entry) }
}

package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import app.di.AppContainer
import app.util.PathEncoder
import search.ui.SearchScreen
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
    private fun AnimatedContentScope.SearchContent(entry: NavBackStackEntry) {
        // Scoped to the back stack entry, so keyword, category and loaded pages outlive
        // recomposition while the entry stays on the stack.
        val search: SearchViewModel = viewModel(
            viewModelStoreOwner = LocalViewModelStoreOwner.current
                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
            factory = SearchViewModelFactory(container)
        )
        SearchScreen(
            state = search.state,
            onRefresh = search::refresh,
            onKeywordChange = search::onKeywordChange,
            onCategorySelect = search::selectCategory,
            onSubmitHistory = search::submitHistory,
            onClearHistory = search::clearHistory,
            onOpenItem = { id -> openReadingItem(controller, search, id) },
            onBack = { navigateToOverview(controller, container) },
            onLoadMore = search::loadMore
        )
    }

    private fun openReadingItem(
        controller: NavHostController,
        search: SearchViewModel,
        id: String
    ) {
        // Both keys are written to the search entry. This must happen before navigate(), which
        // makes the reading entry current.
        controller.currentBackStackEntry?.savedStateHandle?.set("readingScope", "all")
        // Records the category selected at tap time. If there is no current entry, both writes are
        // skipped silently.
        controller.currentBackStackEntry?.savedStateHandle?.set(
            "readingCategory",
            search.state.categoryId
        )
        // The id goes through PathEncoder before it becomes part of the route.
        controller.navigateToReadingItem(PathEncoder.encode(id))
    }

    private companion object {
        /**
         * The home target is read when back is tapped, not at composition.
         */
        fun navigateToOverview(controller: NavHostController, container: AppContainer) {
            controller.navigateToHome(
                target = container.homeNavigationStore.current(),
                policy = container.guestDataPolicy.descriptor
            )
        }
    }
}

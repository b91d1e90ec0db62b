/*
 * Shows the search screen with a view model tied to this back stack entry. Input, submit, history
 * clearing and paging go straight to the view model. Back sends the chosen category to the
 * previous entry, a product tap opens the product's page, and an error that needs a login goes to
 * the login route.
 */
package app.nav

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.shop.SearchScreen
import app.ui.shop.SearchViewModel

class CategoryNavScreen(
    private val controller: NavHostController,
    private val container: app.startup.AppContainer
) {
    @Composable
    fun Content(scopeState: androidx.compose.animation.AnimatedContentScope, context: NavBackStackEntry) {
        // The factory ignores its class and extras and always builds a SearchViewModel from the
        // container, which the back stack entry then keeps for later recompositions.
        val viewModel: SearchViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    return SearchViewModel(container) as T
                }
            }
        )
        SearchScreen(
            state = viewModel.uiState,
            onInputChange = viewModel::onKeywordChange,
            onSubmit = viewModel::submit,
            onClearHistory = viewModel::clearHistory,
            onBack = { categoryId ->
                // Hand the chosen category back to the previous screen
                val previousEntry = controller.previousBackStackEntry
                if (previousEntry != null) {
                    // The previous screen reads this result from its saved state under
                    // "shopCategoryId". With no previous entry the id is dropped, but the pop
                    // still runs.
                    previousEntry.savedStateHandle["shopCategoryId"] = categoryId
                }
                controller.popBackStack()
            },
            onCategoryTap = { categoryId ->
                controller.navigateSafely(RoutePaths.shopProductRoute(categoryId))
            },
            onError = {
                controller.navigateSafely("wechatLogin")
            },
            onLoadMore = viewModel::loadMore,
            onRefresh = viewModel::refresh
        )
    }
}

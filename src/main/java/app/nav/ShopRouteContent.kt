/*
 * Provides the shop destination's content: it builds a ShopViewModel from the app container,
 * applies a category id handed over through the back stack entry's saved state, and shows the shop
 * screen inside a tab host. Every user action on the screen is routed to a private helper below
 * that navigates, or to a view model method. The view model reads LocalShopStyle through a lambda
 * backed by rememberUpdatedState, so it sees the latest value without being recreated.
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.components.ContentType
import app.ui.shop.ShopViewModel
import app.ui.shop.ShopScreen as shopScreen
import app.ui.components.LocalShopStyle

/**
 * tabs decides whether the screen gets a back action; selectedTypes is passed through to
 * applyFilter when another tab is picked.
 */
internal class ShopRouteContent(
    private val navController: NavHostController,
    private val container: AppContainer,
    private val tabs: Set<ContentType>,
    private val selectedTypes: Set<String>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        BackHandler { navigateBack(navController, selectedTypes) }
        // The factory lambda returns this delegated value, so each call yields the theme from the
        // latest composition, not the one at creation.
        val session by rememberUpdatedState(LocalShopStyle.current)
        // The key is the theme's text path, so a different path gets a separate view model
        // instance in the same store.
        val viewModel: ShopViewModel = viewModel(
            key = LocalShopStyle.current.pageKey,
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                    ShopViewModel(container) { session } as T
            },
        )
        // Starts as null when nothing has been stored under this key, and is collected only while
        // the lifecycle is active.
        val selectedShopId by entry.savedStateHandle
            .getStateFlow<String?>("shopCategoryId", null)
            .collectAsStateWithLifecycle()
        // A category handed over through the saved state is applied once, then cleared.
        LaunchedEffect(selectedShopId) {
            selectedShopId?.let {
                viewModel.selectCategoryById(it)
                // Resetting to null re-runs the effect, but the let block then skips, so the
                // category is not reapplied on later recompositions or returns.
                entry.savedStateHandle["shopCategoryId"] = null
            }
        }
        ModuleTabHost(
            tab = ContentType.Shop,
            visibleTabs = tabs,
            onTabSelected = { navigateTab(selectedTypes, navController, it) },
        ) {
            shopScreen(
                state = viewModel.state,
                onRefresh = viewModel::refresh,
                onRetry = viewModel::retryList,
                onLoadMore = viewModel::loadMore,
                onSelectCategory = viewModel::selectCategory,
                onSelectSort = viewModel::selectSort,
                onOpenSearch = { openSearch(navController) },
                onOpenProduct = { openProduct(navController, it.id) },
                onOpenOrders = { openOrders(navController) },
                onOpenAddresses = { openAddresses(navController) },
                onOpenWallet = { openWallet(navController) },
                // No back action when the shop is one of the tabs.
                onBack = if (tabs.contains(ContentType.Shop)) null else { { navigateBack(navController, selectedTypes) } },
                onProductAction = { openExchange(navController, it.id) },
            )
        }
    }
}

/**
 * Back lands on the home tab.
 */
private fun navigateBack(n: NavHostController, routes: Set<String>) = navigateTab(routes, n, "home")
private fun openSearch(n: NavHostController) = n.navigate("shopSearch")
private fun openOrders(n: NavHostController) = n.navigate("shopOrders")
private fun openAddresses(n: NavHostController) = n.navigate("shopAddresses")
private fun openWallet(n: NavHostController) = n.navigate("wallet")
private fun openProduct(n: NavHostController, id: String) = n.navigateSafely(RoutePaths.shopProductRoute(id))
private fun openExchange(n: NavHostController, id: String) {
    // The id is stored on the entry that is current before navigating, and the product route is
    // built from the same id.
    n.currentBackStackEntry?.savedStateHandle?.set("exchangeProductId", id)
    n.navigateSafely(RoutePaths.shopProductRoute(id))
}

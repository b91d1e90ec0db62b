/*
 * Routes of the home area that the graph opens: the welfare tab, WelfareHubScreen in the tab shell
 * with the welfare view model's actions handed on through the adapters the home feed uses, and a
 * banner's detail, read from the entry's id.
 */
package app.nav

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.discover.WelfareHubScreen
import app.discover.WelfareViewModel
import app.startup.AppContainer
import app.ui.banner.BannerDetailRoute
import app.ui.components.ContentType
import app.ui.components.OnResumeEffect

@Composable
internal fun WelfareScreen(
    tabRoutes: Set<ContentType>,
    navController: NavHostController,
    routes: Set<String>,
    container: AppContainer,
) {
    val viewModel: WelfareViewModel = viewModel(factory = MessageViewModelFactory(container))
    // As on home, coming back to the tab reloads the summary unless a load is running.
    OnResumeEffect(viewModel::start)
    ModuleTabHost(ContentType.Welfare, tabRoutes, { route -> navigateTab(routes, navController, route) }) {
        WelfareHubScreen(
            state = viewModel.uiState,
            flags = container.tokenSource.featureSet,
            onCommunityClick = null,
            onNavigate = { route -> navigateTab(routes, navController, route) },
            onRefresh = RefreshFunction(viewModel),
            onReserve = ReserveRef(viewModel),
            onClaim = ClaimRef(viewModel),
            onCheck = CheckFunction(viewModel),
            onDismiss = DismissFunction(viewModel),
            onOpen = OpenPageFunction(viewModel),
            onConsumeMessage = ConsumeMessageFunction(viewModel),
        )
    }
}

@Composable
internal fun BannerScreen(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    BannerDetailRoute(
        id = backStackEntry.arguments?.getString("id").orEmpty(),
        onBack = { navController.popBackStack() },
    )
}

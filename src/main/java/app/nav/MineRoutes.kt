/*
 * The mine tab of the graph, and its content: the mine view model's actions and the routes each
 * entry opens, handed to the mine screen. Routes of areas not in the graph yet go through the
 * safe navigation.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.mine.UpdateViewModel
import app.startup.AppContainer

@Composable
internal fun AnimatedContentScope.MineScreen(navController: NavHostController, routes: Set<String>, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("mine") }
    // A new MineScreenLambda is built on each recomposition and invoked at once as a function of
    // this scope and the mine entry.
    MineScreenLambda(navController, routes, container)(this, entry)
}

/**
 * The view-model callbacks are remembered per view model, while the open(...) callbacks are built
 * again on each recomposition.
 */
@Composable
internal fun AppNavHostContent(mineViewModel: UpdateViewModel, controller: NavHostController, topLevelRoutes: Set<String>) {
    // Curried: open("wallet") only builds a () -> Unit, and navigateSafely runs when that callback
    // is called, so building the arguments below navigates nowhere.
    val open = { route: String -> { controller.navigateSafely(route) } }
    // The first seventeen arguments are positional and the open(...) ones share one type, so their
    // order must follow app.mine.MineScreen's parameters; swapping two still compiles but sends
    // taps to the wrong page. Targets with a value build the route from it, e.g. item 42 opens
    // "gift/42", while welfare switches tabs through navigateTab over topLevelRoutes.
    app.mine.MineScreen(
        mineViewModel.uiState,
        remember(mineViewModel) { RefreshPageFunction(mineViewModel) },
        remember(mineViewModel) { SilentRefreshFunction(mineViewModel) },
        remember(mineViewModel) { LoadFunction(mineViewModel) },
        open("wallet"),
        open("walletTx"),
        open("bindWechat"),
        open("family"),
        open("messages"),
        open("feedback"),
        open("bindPhone"),
        open("wechatLogin"),
        open("settings"),
        remember(mineViewModel) { CheckUpdateFunction(mineViewModel) },
        open("newUserReward"),
        open("profileEdit"),
        remember(mineViewModel) { PageConsumeMessageFunction(mineViewModel) },
        onOpenSignIn = open("signIn"),
        onOpenInvite = open("invite"),
        onOpenAbout = open("about"),
        onOpenChannel = open("channel"),
        onScan = open("scan"),
        onOpenLeaderboard = open("leaderboard"),
        onOpenReadingFavorites = open("readingFavorites"),
        onOpenGiftVouchers = open("giftVouchers"),
        onOpenEnrollments = open("enrollments"),
        onOpenShopOrders = open("shopOrders"),
        onOpenGift = { itemId -> controller.navigateSafely("gift/$itemId") },
        onOpenWelfare = { navigateTab(topLevelRoutes, controller, "welfare") },
        onOpenSupport = { source -> controller.navigateSafely("supportContacts/$source") },
    )
}

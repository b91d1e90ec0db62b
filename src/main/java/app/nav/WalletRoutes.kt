/*
 * Routes of the wallet area that the graph opens: the wallet (balance and recent records) and its
 * transactions, each the adapter of its route on the route's own entry.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.startup.AppContainer

@Composable
internal fun AnimatedContentScope.WalletScreen(navController: NavHostController, container: AppContainer, routes: Set<String>) {
    val entry = remember(navController) { navController.getBackStackEntry("wallet") }
    val screen = remember(navController, container, routes) { app.nav.WalletScreen(navController, container, routes) }
    with(screen) { showWalletScreen(entry) }
}

@Composable
internal fun AnimatedContentScope.WalletTxScreen(routes: Set<String>, navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("walletTx") }
    remember(navController, container, routes) { SearchScreenContent(routes, navController, container) }.renderScreen(this, entry)
}

/*
 * The shop's order routes of the graph: the exchange orders page and an order's detail through
 * their adapters; the shipping addresses page through ActionRoute.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer

@Composable
internal fun AnimatedContentScope.ShopOrdersScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("shopOrders") }
    NavRouteContent(navController, container).content(this, entry)
}

@Composable
internal fun AnimatedContentScope.ShopOrderScreen(navController: NavHostController, container: AppContainer, backStackEntry: NavBackStackEntry) {
    OrderDetailRoute(navController, container).content(this, backStackEntry)
}

@Composable
internal fun AnimatedContentScope.ShopAddressesScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("shopAddresses") }
    ActionRoute(navController, container).content(this, entry)
}

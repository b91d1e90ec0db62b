/*
 * Routes of the shop area that the graph opens: the shop tab, ShopRouteContent on the tab's back
 * stack entry, with the mounted tab routes for switching tabs; the shop search, CategoryNavScreen.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.components.ContentType

@Composable
internal fun AnimatedContentScope.ShopScreen(
    navController: NavHostController,
    container: AppContainer,
    tabRoutes: Set<ContentType>,
    routes: Set<String>,
) {
    val entry = remember(navController) { navController.getBackStackEntry("shop") }
    with(ShopRouteContent(navController, container, tabRoutes, routes)) { Content(entry) }
}

@Composable
internal fun AnimatedContentScope.ShopSearchScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("shopSearch") }
    CategoryNavScreen(navController, container).Content(this, entry)
}

@Composable
internal fun AnimatedContentScope.ShopProductScreen(navController: NavHostController, container: AppContainer, backStackEntry: NavBackStackEntry) {
    ShopDestination(navController, container, emptySet()).Content(this, backStackEntry)
}

/** Back to [route] if it is on the stack, else open it. */
internal fun handleBackTarget(controller: NavHostController, route: String) {
    if (!controller.popBackStack(route, false)) controller.navigateSafely(route)
}

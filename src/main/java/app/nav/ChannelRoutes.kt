/*
 * The channel route of the graph: InviteDestination's channel page on the route's own entry, and
 * the back it takes (the page's configured target, else the previous page, else home).
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.model.BrandStyle
import app.realtime.SessionState
import app.startup.AppContainer

@Composable
internal fun AnimatedContentScope.ChannelScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("channel") }
    remember(navController, container) { InviteDestination(navController, container) }.composeInvite(this, entry)
}

internal fun navigateBackOrFallback(controller: NavHostController, configure: BrandStyle?, routeToken: SessionState) =
    controller.navigateBack(modules = configure, gate = routeToken.featureSet)

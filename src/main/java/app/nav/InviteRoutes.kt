/*
 * Routes of the invite area that the graph opens: the invite page, the invite progress and the
 * new-user reward, each the adapter of its route on the route's own entry.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.startup.AppContainer

@Composable
internal fun AnimatedContentScope.InviteScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("invite") }
    remember(navController, container) { AccountNavScreen(navController, container) }.Content(this, entry)
}

/** Opens [route], leaving on the current entry where the user came from for the page it opens. */
internal fun NavHostController.navigateToRouteWithSource(route: String, source: String) {
    currentBackStackEntry?.savedStateHandle?.set("source", source)
    navigateSafely(route)
}

@Composable
internal fun AnimatedContentScope.InviteDetailScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("inviteDetail") }
    remember(navController, container) { AccountNavContent(navController, container) }.renderContent(this, entry)
}

@Composable
internal fun AnimatedContentScope.NewUserRewardScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("newUserReward") }
    remember(navController, container) { ClaimScreenContent(navController, container) }.renderClaimContent(this, entry)
}

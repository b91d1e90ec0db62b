/*
 * Shows the order detail screen for the orderNo route argument, with back handled by
 * navigateBackOrHome using the configured home route and tabs.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppServices
import app.ui.shop.OrderDetailScreen

@Composable
internal fun AnimatedContentScope.OrderDetailContent(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    container: AppServices,
) {
    // A missing arguments bundle or orderNo key gives an empty string rather than null.
    val orderNo = backStackEntry.arguments?.getString("orderNo").orEmpty()
    OrderDetailScreen(
        orderNo = orderNo,
        onBack = {
            navController.navigateBackOrHome(
                homeRoute = container.navigationSettings.homeRoute,
                tabs = container.tabConfig.tabs,
            )
        },
    )
}

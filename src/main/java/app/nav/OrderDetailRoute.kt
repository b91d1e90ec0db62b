/*
 * Shows one shop order's detail screen, taking the order number from the back-stack entry's
 * arguments and sending back navigation through the controller.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.shop.ShopOrderDetailScreen

class OrderDetailRoute(
    private val _controller: NavHostController,
    private val _container: AppContainer,
) {
    @Composable
    fun content(_scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or a missing orderNo key both yield an empty string rather
        // than null.
        val orderNo = entry.arguments?.getString("orderNo").orEmpty()
        ShopOrderDetailScreen(orderNo = orderNo) {
            _controller.navigateBack(modules = _container.remoteConfig.style, gate = _container.tokenSource.featureSet)
        }
    }
}

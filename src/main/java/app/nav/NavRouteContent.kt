/*
 * Shows the shop orders screen for one navigation destination and turns its three callbacks into
 * navigation calls on the held controller. The checkout callback reads the remote config and token
 * from the container each time it fires, not when the screen is composed.
 */
package app.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer

class NavRouteContent(private val controller: NavHostController, private val container: AppContainer) {

    @Composable
    fun content(s: androidx.compose.animation.AnimatedContentScope, e: NavBackStackEntry) {
        app.ui.shop.ShopOrdersScreen(
            onOpenOrder = { orderNo -> openOrder(controller, orderNo) },
            onOpenCheckout = { openCheckout(controller, container) },
            onOpenAddresses = { openShopAddresses(controller) }
        )
    }

    companion object {
        private fun openOrder(controller: NavHostController, orderNo: String) {
            controller.navigateTo(RouteBuilder.shopOrderRoute(orderNo))
        }

        private fun openCheckout(controller: NavHostController, container: AppContainer) {
            controller.navigateToCheckout(config = container.remoteConfig.currentConfig(), token = container.tokenSource.currentToken())
        }

        private fun openShopAddresses(controller: NavHostController) {
            controller.navigate("shopAddresses")
        }
    }
}

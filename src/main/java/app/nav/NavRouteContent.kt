/*
 * Shows the shop orders screen for one navigation destination and turns its three callbacks into
 * navigation calls on the held controller. The back callback reads the brand style and feature
 * gate from the container each time it fires, not when the screen is composed.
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
            onBack = { goBack(controller, container) },
            onOpenAddresses = { openShopAddresses(controller) }
        )
    }

    companion object {
        private fun openOrder(controller: NavHostController, orderNo: String) {
            controller.navigateSafely("shopOrder/$orderNo")
        }

        private fun goBack(controller: NavHostController, container: AppContainer) {
            controller.navigateBack(modules = container.remoteConfig.style, gate = container.tokenSource.featureSet)
        }

        private fun openShopAddresses(controller: NavHostController) {
            controller.navigate("shopAddresses")
        }
    }
}

/*
 * Hosts the shop addresses screen as a destination and turns its single callback into a back
 * navigation on the controller.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.shop.ShopAddressesScreen

class ActionRoute(
    private val _controller: NavHostController,
    private val _container: AppContainer,
) {
    @Composable
    fun content(_scope: AnimatedContentScope, _entry: NavBackStackEntry) {
        // The back-stack entry is unused because this screen takes no arguments.
        ShopAddressesScreen {
            // Values are read from the container each time back fires, not when the route is
            // built.
            _controller.navigateBack(modules = _container.remoteConfig.style, gate = _container.tokenSource.featureSet)
        }
    }
}

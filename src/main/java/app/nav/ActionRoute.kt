package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.ui.shop.ShopAddressesScreen

class ActionRoute(
    private val _controller: NavHostController,
    private val _container: AppContainer,
) {
    @Composable
    fun content(_scope: AnimatedContentScope, _entry: NavBackStackEntry) {
        // The back-stack entry is unused because this screen takes no arguments, and back passes
        // null as the second target.
        ShopAddressesScreen {
            handleBackTarget(_controller, null, _container.session.token, _container.store.userId)
        }
    }
}

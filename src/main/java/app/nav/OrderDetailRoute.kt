package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.ui.shop.ShopOrderDetailScreen

class OrderDetailRoute(
    private val _controller: NavHostController,
    private val _container: AppContainer,
) {
    @Composable
    fun content(_scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing "orderNo" argument becomes an empty string, so the screen always gets a
        // non-null order number.
        val orderNo = entry.arguments?.getString("orderNo").orEmpty()
        ShopOrderDetailScreen(orderNo = orderNo) {
            handleBackTarget(_controller, null, _container.session.token, _container.store.userId)
        }
    }
}

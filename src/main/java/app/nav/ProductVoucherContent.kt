/*
 * Binds the gift screen to navigation. It reads the optional id argument and maps each callback to
 * a back pop or a route push.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.gift.giftScreen
import app.nav.RoutePaths
import app.nav.navigateSafely as navigateTo

internal class ProductVoucherContent(
    private val screenRoute: String,
    private val controller: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.renderVoucherEntry(entry: NavBackStackEntry) {
        giftScreen(
            screenRoute = screenRoute,
            productId = entry.arguments?.getString("id"),
            onBack = { controller.popBackStack() },
            onOpenGiftProduct = { id -> controller.navigateTo(RoutePaths.giftRoute(id)) },
            onOpenGiftVouchers = { controller.navigate("giftVouchers") },
            onOpenGiftVoucher = { id -> controller.navigateTo(RoutePaths.giftVoucherRoute(id)) },
            onOpenShopProduct = { product, voucher ->
                controller.navigateTo(RoutePaths.shopProductRoute(product))
                controller.currentBackStackEntry?.savedStateHandle?.set("shopVoucherId", voucher)
            },
        )
    }
}

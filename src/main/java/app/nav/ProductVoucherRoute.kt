/*
 * Shows the gift voucher screen for one product and turns its callbacks into navigation on the
 * held controller. The voucher id comes from the back stack entry's arguments, and the product id
 * is fixed when the route is built. Each companion helper performs a single navigation step.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.gift.GiftRoute
import app.nav.RoutePaths

class ProductVoucherRoute(private val productId: String, private val controller: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // This is null when the entry has no arguments or no "id" key, and it is passed on as
        // null.
        val voucherId = entry.arguments?.getString("id")
        // In onOpenShopVoucher, the lambda's productId parameter shadows the route's own field, so
        // the product page that opens is the one GiftRoute reports.
        GiftRoute(
            productId = productId,
            voucherId = voucherId,
            onBack = { navigateBack(controller) },
            onOpenDetail = { navigateToVoucherDetail(controller, it) },
            onOpenList = { navigateToGiftVouchers(controller) },
            onOpenShop = { navigateToVoucherShop(controller, it) },
            onOpenShopVoucher = { productId, managedId -> openProductVoucher(controller, productId, managedId) },
        )
    }

    private companion object {
        fun navigateBack(controller: NavHostController) { controller.popBackStack() }
        fun navigateToVoucherDetail(controller: NavHostController, voucherId: String) { navigateTo(controller, RoutePaths.giftRoute(voucherId)) }
        fun navigateToGiftVouchers(controller: NavHostController) { controller.navigate("giftVouchers") }
        fun navigateToVoucherShop(controller: NavHostController, productId: String) { navigateTo(controller, RoutePaths.giftVoucherRoute(productId)) }
        // Opens the product page and hands the chosen voucher to it through its saved state
        fun openProductVoucher(controller: NavHostController, productId: String, voucherId: String) {
            navigateTo(controller, RoutePaths.shopProductRoute(productId))
            // This runs after navigateTo, so the id is stored on whichever entry is current at
            // that moment; if there is no current entry or saved state handle, the id is dropped.
            controller.currentBackStackEntry?.savedStateHandle?.set("shopVoucherId", voucherId)
        }
    }
}

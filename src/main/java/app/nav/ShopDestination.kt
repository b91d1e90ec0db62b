/*
 * Shows a shop product screen: Content reads the product id argument and any stored voucher id
 * from the back stack entry and passes them, with navigation callbacks, to ShopProductRoute. Both
 * the system back button and the screen's own back action end in handleBackTarget with the "shop"
 * route. The companion helpers take the controller as a parameter, so they can be called without
 * an instance.
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.components.ContentType
import app.ui.shop.ShopProductRoute
import app.startup.AppContainer

class ShopDestination(
    private val controller: NavHostController,
    private val container: AppContainer,
    private val categories: Set<ContentType>
) {

    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or "id" key yields an empty product id rather than an
        // exception.
        val productId = entry.arguments?.getString("id") ?: ""
        // 返回键回到 "shop" 路由
        BackHandler { onShopBack(controller, container) }
        // 读取优惠券选择结果
        val voucherId = entry.savedStateHandle.get<String>("shopVoucherId")
        ShopProductRoute(
            productId,
            voucherId,
            onBack = { navigateShopHome(controller, container) },
            onOpenWechatLogin = { navigateWechatLogin(controller) },
            onOpenAddresses = { navigateShopAddresses(controller) },
            onOpenOrders = { navigateShopOrders(controller) },
            onOpenOrder = { controller.navigateSafely("shopOrder/$it") }
        )
    }

    companion object {
        fun onShopBack(controller: NavHostController, container: AppContainer) {
            handleBackTarget(controller, "shop")
        }

        fun navigateToProduct(controller: NavHostController, it: String) {
            // The id is URI-encoded before it goes into the route, so a value such as "a/b"
            // becomes "a%2Fb" and cannot be read as an extra path segment.
            controller.navigateSafely(RoutePaths.shopProductRoute(android.net.Uri.encode(it)))
        }

        fun onCategorySelected(
            controller: NavHostController,
            categories: Set<ContentType>,
            it: ContentType
        ) {
            // Navigates only for categories in the given set; any other category is ignored.
            if (it in categories) controller.navigateSafely("shop")
        }

        fun navigateShopHome(controller: NavHostController, container: AppContainer) {
            handleBackTarget(controller, "shop")
        }

        private fun navigateWechatLogin(controller: NavHostController) {
            controller.navigate("wechatLogin")
        }

        fun navigateShopAddresses(controller: NavHostController) {
            controller.navigate("shopAddresses")
        }

        private fun navigateShopOrders(controller: NavHostController) {
            controller.navigate("shopOrders")
        }
    }
}

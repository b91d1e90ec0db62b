/*
 * Builds the orders destination for OrdersScreen. An order click opens that order's detail through
 * navigateToOrderDetail with the id passed through PathEncoder.encode, the login action hands the
 * current session token and config appId to navigateAfterLogin, and the addresses action pushes
 * "shopAddresses".
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.shop.OrdersScreen
import util.PathEncoder
import core.AppContainer

class ShopOrderContent(
    private val controller: NavHostController,
    private val container: AppContainer
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        // The id is encoded here, so navigateToOrderDetail receives the encoded form rather than
        // the raw id.
        val onOrderClick: (String) -> Unit = { str ->
            navigateToOrderDetail(controller, PathEncoder.encode(str))
        }
        // Token and appId are read on each click rather than once at composition, so the values
        // current at that moment are used.
        val onNavigateAfterLogin: () -> Unit = {
            val session = container.session
            val config = container.config
            val str = session.token
            val str2 = config.appId
            navigateAfterLogin(
                controller = controller,
                token = str,
                appId = str2
            )
        }
        val onAddressesClick: () -> Unit = {
            val str = "shopAddresses"
            controller.navigate(str)
        }
        OrdersScreen(
            onOrderClick = onOrderClick,
            onLoginClick = onNavigateAfterLogin,
            onAddressesClick = onAddressesClick
        )
    }
}

package com.ad.app.shop

import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.nav.ShopOrdersScreen
import app.ui.components.AppMessageHost
import app.ui.components.LocalAppMessage
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.settleUntil
import com.ad.app.showRoute
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.OrderRoutes

/** The exchange orders and an order's detail, through the graph's route functions against the stub. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun click(text: String) =
        compose.onAllNodesWithText(text, substring = true).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** Seeds a pending and a shipped order for the app's user; returns the shipped one's number. */
    private fun seedOrders(): String {
        compose.settleUntil { compose.services.storage.userId != null }
        val state = backend.server.state
        return synchronized(state) {
            val userId = compose.services.storage.userId!!
            OrderRoutes.seedOrder(state, userId, "PENDING", 300)
            val shipped = OrderRoutes.seedOrder(state, userId, "CONFIRMED", 500).getString("order_no")
            OrderRoutes.shipOrder(state, shipped, "顺丰速运", "SF1234567")
            shipped
        }
    }

    @Test
    fun ordersFilterByStatusAndOpenTheOrderByItsNumber() {
        val shipped = seedOrders()
        compose.showRoute { container ->
            val nav = rememberNavController()
            NavHost(nav, "shopOrders") {
                composable("shopOrders") { ShopOrdersScreen(nav, container) }
                composable("shopOrder/{orderNo}") { Text("order-page ${it.arguments?.getString("orderNo")}") }
            }
            AppMessageHost(LocalAppMessage.current)
        }
        compose.settleUntil { compose.shows("等待商家确认") && compose.shows("顺丰速运") }
        click("已发货")
        compose.settleUntil { !compose.shows("等待商家确认") }
        assertFalse(compose.shows("等待商家确认"))
        click("顺丰速运")
        compose.settleUntil { compose.shows("order-page $shipped") }
    }
}

package com.ad.app.shop

import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.nav.ShopOrderScreen
import app.nav.ShopOrdersScreen
import app.startup.LoadResult
import app.ui.components.AppMessageHost
import app.ui.components.LocalAppMessage
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.settleUntil
import com.ad.app.showRoute
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
        compose.settleUntil { !compose.shows("等待商家确认") && compose.shows("顺丰速运") }
        assertFalse(compose.shows("等待商家确认"))
        click("顺丰速运")
        compose.settleUntil { compose.shows("order-page $shipped") }
    }

    /** The graph's order detail route for [orderNo]. */
    private fun showOrder(orderNo: String) = compose.showRoute { container ->
        val nav = rememberNavController()
        NavHost(nav, "shopOrder/{orderNo}") {
            composable("shopOrder/{orderNo}", listOf(navArgument("orderNo") { type = NavType.StringType; defaultValue = orderNo })) {
                ShopOrderScreen(nav, container, it)
            }
        }
        AppMessageHost(LocalAppMessage.current)
    }

    private fun status(orderNo: String) = synchronized(backend.server.state) { backend.server.state.shopOrders.getValue(orderNo).getString("status") }

    @Test
    fun cancellingAPendingOrderRefundsItsCoinsAfterAConfirmation() {
        compose.settleUntil { compose.services.storage.userId != null }
        val state = backend.server.state
        val userId = compose.services.storage.userId!!
        val (orderNo, before) = synchronized(state) { OrderRoutes.seedOrder(state, userId, "PENDING", 300).getString("order_no") to state.balance(userId) }
        showOrder(orderNo)
        compose.settleUntil { compose.shows("取消兑换并退回") }
        click("取消兑换并退回")
        compose.settleUntil { compose.shows("取消后已扣除") }
        compose.onNodeWithText("确认").performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("兑换已取消") }
        assertEquals("CANCELED", status(orderNo))
        assertEquals(before + 300, synchronized(state) { state.balance(userId) })
    }

    @Test
    fun receiptIsConfirmedOnlyOnceTheOrderIsShipped() {
        compose.settleUntil { compose.services.storage.userId != null }
        val state = backend.server.state
        val orderNo = synchronized(state) { OrderRoutes.seedOrder(state, compose.services.storage.userId!!, "CONFIRMED", 500).getString("order_no") }
        runBlocking { assertTrue(compose.services.exchangeRepository.completeOrder(orderNo) is LoadResult.Failure) }
        assertEquals("CONFIRMED", status(orderNo))
        synchronized(state) { OrderRoutes.shipOrder(state, orderNo, "顺丰速运", "SF1234567") }
        showOrder(orderNo)
        compose.settleUntil { compose.shows("SF1234567") }
        click("复制快递单号")
        compose.settleUntil { compose.shows("快递单号已复制") }
        compose.onNodeWithText("确认收货").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("确认已收到商品后") }
        compose.onNodeWithText("确认").performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("已确认收货") }
        assertEquals("DONE", status(orderNo))
    }
}

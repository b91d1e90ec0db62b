/*
 * Covers the exchange orders list and an order's detail page, with orders written straight into
 * the stub state through OrderRoutes rather than placed through the app. Seeding needs the app's
 * user id, so each test calls startAtHome first. openOrders reaches the list through the shop tab.
 * showOrder then opens the first order card, which is the intended order only when a single order
 * is held. After the UI reports success, the assertions read the order's status and the user's
 * coin balance back from the stub.
 */
package com.ad.app.shop

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import app.startup.LoadResult
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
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

/** The exchange orders and an order's detail, reached from the app's start (the shop tab's orders action), against the stub. */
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
        // Both orders are seeded in one locked block. shipOrder takes the number returned by
        // seeding the CONFIRMED order, and that number is returned so the test can find it on the
        // detail page.
        val state = backend.server.state
        return synchronized(state) {
            val userId = compose.services.storage.userId!!
            OrderRoutes.seedOrder(state, userId, "PENDING", 300)
            val shipped = OrderRoutes.seedOrder(state, userId, "CONFIRMED", 500).getString("order_no")
            OrderRoutes.shipOrder(state, shipped, "顺丰速运", "SF1234567")
            shipped
        }
    }

    /** From the app's start: the shop tab, then its header's orders action. */
    private fun openOrders() {
        compose.onAllNodes(hasText("商城")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.has("shop-category-bar") }
        compose.onAllNodes(hasContentDescription("兑换订单")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun ordersFilterByStatusAndOpenTheOrderByItsNumber() {
        compose.startAtHome()
        val shipped = seedOrders()
        openOrders()
        // Unfiltered, both orders are listed: the pending one by its waiting text, the shipped one
        // by its carrier.
        compose.settleUntil { compose.shows("等待商家确认") && compose.shows("顺丰速运") }
        click("已发货")
        // After the "已发货" filter, only the shipped order's carrier text remains.
        compose.settleUntil { !compose.shows("等待商家确认") && compose.shows("顺丰速运") }
        assertFalse(compose.shows("等待商家确认"))
        // Tapping the carrier text opens that order's detail, which must show its number and its
        // tracking number.
        click("顺丰速运")
        compose.settleUntil { compose.shows("订单编号") && compose.shows(shipped) && compose.shows("SF1234567") }
    }

    /** The order [orderNo] (the only one held), opened from the orders page. */
    private fun showOrder(orderNo: String) {
        openOrders()
        compose.settleUntil { compose.has("shop-screens.shop-order-row.card") }
        compose.onAllNodesWithTag("shop-screens.shop-order-row.card").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("订单编号") && compose.shows(orderNo) }
    }

    /**
     * Reads an order's status under the state's lock; getValue throws if the order number is
     * unknown to the stub.
     */
    private fun status(orderNo: String) = synchronized(backend.server.state) { backend.server.state.shopOrders.getValue(orderNo).getString("status") }

    @Test
    fun cancellingAPendingOrderRefundsItsCoinsAfterAConfirmation() {
        compose.startAtHome()
        val state = backend.server.state
        val userId = compose.services.storage.userId!!
        // The order number and the balance are captured in the same locked block. The final check
        // before + 300 therefore means cancelling refunds exactly this order's 300 coins.
        val (orderNo, before) = synchronized(state) { OrderRoutes.seedOrder(state, userId, "PENDING", 300).getString("order_no") to state.balance(userId) }
        showOrder(orderNo)
        compose.settleUntil { compose.shows("取消兑换并退回") }
        click("取消兑换并退回")
        compose.settleUntil { compose.shows("取消后已扣除") }
        // "确认" confirms the dialog that warns about cancelling.
        compose.onNodeWithText("确认").performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("兑换已取消") }
        assertEquals("CANCELED", status(orderNo))
        assertEquals(before + 300, synchronized(state) { state.balance(userId) })
    }

    @Test
    fun receiptIsConfirmedOnlyOnceTheOrderIsShipped() {
        compose.startAtHome()
        val state = backend.server.state
        val orderNo = synchronized(state) { OrderRoutes.seedOrder(state, compose.services.storage.userId!!, "CONFIRMED", 500).getString("order_no") }
        // Completing an order that is CONFIRMED but not yet shipped must fail through the
        // repository and leave the status unchanged. Only after shipOrder is receipt confirmed
        // through the UI, moving the status to DONE.
        runBlocking { assertTrue(compose.services.exchangeRepository.completeOrder(orderNo) is LoadResult.Failure) }
        assertEquals("CONFIRMED", status(orderNo))
        synchronized(state) { OrderRoutes.shipOrder(state, orderNo, "顺丰速运", "SF1234567") }
        showOrder(orderNo)
        compose.settleUntil { compose.shows("SF1234567") }
        // Copying the tracking number is checked only by its confirmation text.
        click("复制快递单号")
        compose.settleUntil { compose.shows("快递单号已复制") }
        compose.onNodeWithText("确认收货").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("确认已收到商品后") }
        compose.onNodeWithText("确认").performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("已确认收货") }
        assertEquals("DONE", status(orderNo))
    }
}

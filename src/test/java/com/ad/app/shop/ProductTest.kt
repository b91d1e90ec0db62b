/*
 * Exercises the product page of the seeded "保温杯" product and its exchange: paying with coins, the
 * native ad, sharing, paying with a voucher, the guest path, and resuming an exchange whose
 * outcome was never heard. prepare first fixes the numbers every test relies on: a user id, a
 * balance of exactly 800 coins, and a single default address "a1". openProduct then goes through
 * the shop tab and waits for the gallery, badge, stock and HTML detail text. The checks read
 * orders, balance, vouchers and ad events from the stub under its lock.
 */
package com.ad.app.shop

import androidx.compose.ui.semantics.SemanticsActions
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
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
import com.ad.app.login.signInSeed
import com.ad.app.settleUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.VoucherRoutes

/** The product page and its exchange, from the shop list through the checkout to the order page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ProductTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private val state get() = backend.server.state

    /**
     * Picks the last clickable node with this text, so a plain text node with the same words is
     * never the one clicked. The scroll is tried inside runCatching because it throws when nothing
     * can scroll.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().let { node ->
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The app's user with 800 coins and one address, signed in unless [signIn] is false (a guest); returns its id. */
    private fun prepare(signIn: Boolean = true): String {
        compose.startAtHome()
        // A guest also gets a user id, and waiting for it lets the `!!` on the next line hold in
        // both paths.
        if (signIn) compose.signInSeed(backend, "13900000001") else compose.settleUntil { compose.services.storage.userId != null }
        val user = compose.services.storage.userId!!
        synchronized(state) {
            // Crediting the difference sets the balance to exactly 800 whatever it was; from 50,
            // for example, it credits 750.
            state.credit(user, 800 - state.balance(user), "TEST", "", "2026-01-01T00:00:00+08:00")
            // The address list is replaced rather than appended to, leaving "a1" as the only
            // address and the default, which the checkout shows as "张三 13800000000".
            state.shopAddresses[user] = mutableListOf(JSONObject().put("id", "a1").put("receiver", "张三").put("phone", "13800000000")
                .put("province", "浙江省").put("city", "杭州市").put("district", "西湖区").put("detail", "一号").put("is_default", true))
        }
        return user
    }

    private fun openProduct() {
        compose.onAllNodes(hasText("商城")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("保温杯") }
        compose.onAllNodes(hasText("保温杯")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The gallery, the summary (the recommended badge, the physical label with its stock) and the HTML detail body.
        compose.settleUntil { compose.has("shop-product-gallery") && compose.shows("精选") && compose.shows("库存 10") && compose.shows("容量 500ml") }
    }

    @Test
    fun exchangingByCoinsDebitsTheWalletOnceAndOpensTheOrder() {
        val user = prepare()
        openProduct()
        compose.settleUntil { compose.shows("立即兑换") }
        tap("立即兑换")
        compose.settleUntil { compose.shows("张三 13800000000") }
        tap("确认兑换")
        compose.settleUntil { compose.shows("取消兑换并退回") }
        synchronized(state) {
            assertEquals(1, state.shopOrders.size)
            // One order, and 800 falling to 300, means a single debit of 500.
            assertEquals(300, state.balance(user))
        }
    }

    /** Native graphics, as on a device, marks the window visible, which the ad's exposure needs. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theProductPageShowsItsNativeAd() {
        prepare()
        openProduct()
        // The ad is an Android view rather than a Compose node, so it is found by walking the
        // window's views. isShown also requires every ancestor to be visible.
        compose.settleUntil { compose.has("shop-product-native-ad") && compose.activity.window.decorView.findText("广告 1")?.isShown == true }
        // The exposure counts once the stub has recorded a "shown" event for slot "native_feed".
        compose.settleUntil { synchronized(state) { state.adEvents.any { it.optString("kind") == "shown" && it.optString("slot_code") == "native_feed" } } }
    }

    /**
     * Depth-first search in child order: it returns the first TextView whose text equals [text]
     * exactly, or null if there is none.
     */
    private fun View.findText(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    @Test
    fun theShareActionSharesTheProductsLink() {
        prepare()
        openProduct()
        compose.onAllNodes(hasContentDescription("分享商品")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("系统分享") }
        compose.onAllNodes(hasText("系统分享")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The started activity is a chooser whose EXTRA_INTENT holds the actual share intent. Each
        // `!!` fails the test if no activity started or no intent is attached.
        val sent = shadowOf(compose.activity.application).nextStartedActivity!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/share/product?id=sp1"))
    }

    @Test
    fun aSelectedVoucherPaysForOneItemWithoutCoins() {
        val user = prepare()
        // The voucher is issued straight into the stub for product "sp1"; its id is used later to
        // look up its status.
        val voucher = synchronized(state) { VoucherRoutes.issue(state, user, "sp1", "保温杯兑换券", 500, "TEST", null, System.currentTimeMillis(), 7) }
        openProduct()
        compose.settleUntil { compose.shows("选择兑换方式") }
        tap("选择兑换方式")
        compose.settleUntil { compose.shows("保温杯兑换券") }
        tap("保温杯兑换券")
        compose.settleUntil { compose.shows("确认免费兑换") }
        tap("确认免费兑换")
        compose.settleUntil { compose.shows("取消兑换并归还原券") }
        synchronized(state) {
            assertEquals("USED", state.vouchers.getValue(voucher.getString("id")).getString("status"))
            // The voucher is marked USED and the balance stays at 800, so no coins were taken.
            assertEquals(800, state.balance(user))
        }
    }

    @Test
    fun aGuestIsAskedToLogInBeforeExchanging() {
        prepare(signIn = false)
        openProduct()
        compose.settleUntil { compose.shows("立即兑换") }
        tap("立即兑换")
        compose.settleUntil { compose.shows("张三 13800000000") }
        tap("确认兑换")
        compose.settleUntil { compose.shows("去登录") }
        tap("去登录")
        // After the login prompt the product page is gone, since its detail text no longer shows,
        // and no order was created.
        compose.settleUntil { !compose.shows("去登录") && !compose.shows("容量 500ml") }
        synchronized(state) { assertTrue(state.shopOrders.isEmpty()) }
    }

    @Test
    fun anUnsureOutcomeIsRetriedWithTheSameKey() {
        val user = prepare()
        // The first attempt reached the server, but its answer never came back.
        runBlocking { assertTrue(compose.services.exchangeRepository.placeOrder("sp1", 1, "a1", "k-saved", null) is LoadResult.Success) }
        compose.services.accountStore().saveExchangeRecord("sp1", user, JSONObject().put("quantity", 1).put("address_id", "a1")
            .put("idempotency_key", "k-saved").put("voucher_id", JSONObject.NULL))
        compose.onAllNodes(hasText("商城")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("保温杯") }
        compose.onAllNodes(hasText("保温杯")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The saved record makes the product page offer "确认原兑换结果". Confirming resubmits under the
        // saved key, so the stub still holds one order, the balance falls only once from 800 to
        // 300, and the local record is cleared.
        compose.settleUntil { compose.shows("确认原兑换结果") }
        tap("确认原兑换结果")
        compose.settleUntil { compose.shows("取消兑换并退回") }
        synchronized(state) {
            assertEquals(1, state.shopOrders.size)
            assertEquals(300, state.balance(user))
        }
        assertEquals(null, compose.services.accountStore().loadExchangeRecord("sp1", user))
    }
}

/*
 * Covers the shop tab against the stub's seeded catalog: filtering by category, loading a second
 * page at the end of the list, searching by name, and picking a category from search. The UI tests
 * start with openShop, which launches the app, opens the shop tab and waits for the category bar
 * and the "保温杯" product. The last test calls exchangeRepository.placeOrder directly, checking
 * idempotency keys and refusals against the stub without going through the checkout screens.
 */
package com.ad.app.shop

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import app.startup.LoadResult
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.login.signInSeed
import kotlinx.coroutines.runBlocking
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop tab from the app's start: the stub's products by category and page; the search; the exchange's rules. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun openShop() {
        compose.startAtHome()
        tap("商城")
        compose.settleUntil { compose.has("shop-category-bar") && compose.shows("保温杯") }
    }

    @Test
    fun theListShowsTheStubsProductsAndFiltersThemByCategory() {
        openShop()
        tap("话费")
        compose.settleUntil { compose.shows("话费十元") && !compose.shows("保温杯") }
        tap("全部")
        compose.settleUntil { compose.shows("保温杯") }
    }

    @Test
    fun theListLoadsTheNextPageAtItsEnd() {
        // The 24 extra products go into category sc2 of the seed before the shop is opened, priced
        // 101 to 124, with titles "储值卡1" to "储值卡24".
        val products = backend.server.state.seed.getJSONObject("shop").getJSONArray("products")
        synchronized(backend.server.state) {
            for (i in 1..24) products.put(JSONObject().put("id", "bulk$i").put("category_id", "sc2").put("title", "储值卡$i")
                .put("product_type", "VIRTUAL").put("coin_price", 100 + i).put("stock", 5))
        }
        openShop()
        tap("话费")
        compose.settleUntil { compose.shows("储值卡1") }
        // Only the first page has loaded, so the 24th product is not yet shown.
        assertFalse(compose.shows("储值卡24"))
        // The scroll to the "directory-pagination" key sits inside settleUntil, so it is repeated
        // until the next page brings "储值卡24" in.
        compose.settleUntil {
            compose.onNodeWithTag("curation-directory").performScrollToKey("directory-pagination")
            compose.shows("储值卡24")
        }
    }

    private fun openSearch() {
        openShop()
        compose.onAllNodes(hasContentDescription("搜索商品")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.has("shop-search-form") && compose.shows("按分类浏览") }
    }

    @Test
    fun searchFindsAProductByItsName() {
        openSearch()
        compose.onNode(hasSetTextAction()).performTextInput("保温")
        tap("搜索")
        compose.settleUntil { compose.has("shop-search-product-sp1") }
        // The name search must match "sp1" and not "sp4".
        assertFalse(compose.has("shop-search-product-sp4"))
    }

    @Test
    fun aCategoryPickedInSearchReturnsToTheListFilteredByIt() {
        openSearch()
        // The tag is searched in the unmerged tree, so it is still found on a node whose semantics
        // are merged into a parent.
        compose.onNodeWithTag("shop-search-category-sc2", useUnmergedTree = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { !compose.has("shop-search-form") && compose.shows("话费十元") && !compose.shows("保温杯") }
    }

    /**
     * Builds an address for the given province; only the one with id "a1" is flagged as default.
     */
    private fun address(id: String, province: String) = JSONObject().put("id", id).put("receiver", "张三").put("phone", "13800000000")
        .put("province", province).put("city", "某市").put("district", "某区").put("detail", "一号").put("is_default", id == "a1")

    @Test
    fun oneIdempotencyKeyPlacesOneOrderAndAShortBalanceOrABlockedProvinceIsRefused() {
        compose.startAtHome()
        compose.signInSeed(backend, "13900000001")
        val state = backend.server.state
        synchronized(state) {
            // Sets u1001's balance to exactly 800 by crediting the difference, and gives it two
            // addresses.
            state.credit("u1001", 800 - state.balance("u1001"), "TEST", "", "2026-01-01T00:00:00+08:00")
            state.shopAddresses["u1001"] = mutableListOf(address("a1", "浙江省"), address("a2", "西藏自治区"))
        }
        runBlocking {
            val shop = compose.services.exchangeRepository
            // Trace: k1 places an order; repeating k1 returns the same order number without a
            // second order; k2 is refused for the same product; sp3 to "a2" under k3 succeeds; sp1
            // to "a2" under k4 is refused. Two orders remain, and 800 − 500 − 200 leaves 100.
            val first = shop.placeOrder("sp1", 1, "a1", "k1", null) as LoadResult.Success
            val again = shop.placeOrder("sp1", 1, "a1", "k1", null) as LoadResult.Success
            assertEquals(first.value.orderNo, again.value.orderNo)
            assertTrue(shop.placeOrder("sp1", 1, "a1", "k2", null) is LoadResult.Failure)
            assertTrue(shop.placeOrder("sp3", 1, "a2", "k3", null) is LoadResult.Success)
            assertTrue(shop.placeOrder("sp1", 1, "a2", "k4", null) is LoadResult.Failure)
        }
        synchronized(state) {
            assertEquals(2, state.shopOrders.size)
            assertEquals(800 - 500 - 200, state.balance("u1001"))
        }
    }
}

/*
 * Takes a user through the shipping addresses page against the stub. One address is added through
 * the exchange repository before the UI opens. The test then adds a second address through the
 * form, renames the first, and deletes the default one, checking the stub's stored addresses with
 * held() after each step. The helpers differ in how they act: click matches text by substring and
 * scrolls first, tap matches the whole text without scrolling, and type clears a tagged field
 * before typing, so the new value replaces the old one. The "h1600dp" qualifier runs the test on a
 * tall screen.
 */
package com.ad.app.shop

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shipping addresses page, reached from the app's start (the shop's orders page), against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class AddressesTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun click(text: String) =
        compose.onAllNodesWithText(text, substring = true).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).run { performTextClearance(); performTextInput(text) }

    /** The user's addresses the stub holds, as receiver to default flag. */
    private fun held(): Map<String, Boolean> = synchronized(backend.server.state) {
        // Maps each stored address's receiver to its is_default flag. It yields an empty map when
        // the user has no entry, and if two addresses share a receiver, the last one wins.
        backend.server.state.shopAddresses[compose.services.storage.userId].orEmpty().associate { it.getString("receiver") to it.getBoolean("is_default") }
    }

    @Test
    fun addressesAreAddedEditedMadeDefaultAndDeleted() {
        compose.startAtHome()
        val first = JSONObject().put("receiver", "李四").put("phone", "13900000000").put("province", "北京市")
            .put("city", "北京市").put("district", "朝阳区").put("detail", "建国路 2 号")
        // The seeded address carries no is_default of its own. It shows as "李四" to false once the
        // form's address is saved as the default.
        runBlocking { compose.services.exchangeRepository.addAddress(first) }
        // The shop tab, its orders action, then the orders page's addresses action.
        compose.onAllNodes(hasText("商城")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.has("shop-category-bar") }
        compose.onAllNodes(hasContentDescription("兑换订单")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.onAllNodes(hasContentDescription("收货地址")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("收货地址")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The list shows province, city, district and detail joined without spaces, so this string
        // confirms the seeded address has loaded.
        compose.settleUntil { compose.shows("北京市北京市朝阳区建国路 2 号") }
        click("新增收货地址")
        compose.settleUntil { compose.shows("新增地址") }
        type("shop-address-form.receiver", "张三")
        // The phone rule: 11 digits starting with 1.
        type("shop-address-form.phone", "2380000000")
        compose.settleUntil { compose.shows("请输入以 1 开头的 11 位手机号") }
        type("shop-address-form.phone", "13800000000")
        // The region picker opens from its input tag. Each level is picked after the previous one
        // loads, province then city then district, and "确认地区" commits the three, shown joined by "
        // / ".
        compose.onNodeWithTag("shop-region-field.load.input").performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("浙江省") }
        tap("浙江省")
        compose.settleUntil { compose.shows("杭州市") }
        tap("杭州市")
        compose.settleUntil { compose.shows("西湖区") }
        tap("西湖区")
        tap("确认地区")
        compose.settleUntil { compose.shows("浙江省 / 杭州市 / 西湖区") }
        // Save must still be disabled here, while the detail field is empty.
        compose.onNodeWithText("保存地址").assertIsNotEnabled()
        type("shop-address-form.detail", "文三路 1 号")
        // onNode requires a single match, so this also asserts that the form holds only one
        // toggleable node. Turning it on makes "张三" the default and clears the flag on "李四".
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        click("保存地址")
        compose.settleUntil { compose.shows("地址已保存") && compose.shows("浙江省杭州市西湖区文三路 1 号") }
        assertEquals(mapOf("李四" to false, "张三" to true), held())

        // Index 0 is the edit action of "李四"'s row, which the rename to "李四四" then confirms.
        compose.onAllNodesWithContentDescription("编辑收货地址")[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("编辑地址") }
        type("shop-address-form.receiver", "李四四")
        click("保存地址")
        compose.settleUntil { compose.shows("李四四") && !compose.shows("编辑地址") }
        assertEquals(mapOf("李四四" to false, "张三" to true), held())

        // Deleting the default one leaves the other as the default.
        compose.onAllNodesWithContentDescription("编辑收货地址")[1].performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("编辑地址") }
        compose.onAllNodesWithContentDescription("删除地址").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("删除后不可恢复") }
        // "删除" is the confirm button of the dialog opened by the delete action.
        compose.onNodeWithText("删除").performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("地址已删除") && !compose.shows("张三") }
        assertEquals(mapOf("李四四" to true), held())
    }
}

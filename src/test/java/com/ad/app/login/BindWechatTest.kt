/*
 * Checks the two outcomes of the mock WeChat authorization on the profile editor. bindInMockMode
 * walks from the editor's 微信 entry through the mock confirmation dialog. Each test then reads the
 * stub's wechatBindings and tokens and the app's storage to see which account ended up signed in.
 * In the second test, a device_id is written to the ad-session preferences before the app reaches
 * its start. The existing comment ties that device id to the mock code that u1001 owns, which
 * turns the bind into an account switch.
 */
package com.ad.app.login

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Binding WeChat in the config's mock mode, from the app's start (the profile editor's 微信): this device's identity, or the account that owns it. */
@RunWith(RobolectricTestRunner::class)
class BindWechatTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * Needs a signed-in account, since openProfileEdit goes through the mine tab's profile card.
     * It stops right after tapping 模拟授权 and leaves each test to wait for its own outcome message.
     */
    private fun bindInMockMode() {
        compose.openProfileEdit("微信")
        compose.settleUntil { compose.shows("尚未绑定微信") }
        compose.onNodeWithText("前往微信授权").performClick()
        compose.settleUntil { compose.shows("模拟微信授权？") }
        compose.onNodeWithText("模拟授权").performClick()
    }

    @Test
    fun theDevicesWechatBindsToTheSignedInAccount() {
        compose.startAtHome()
        compose.signInSeed(backend, "13900000002")
        bindInMockMode()
        compose.settleUntil { compose.shows("微信绑定成功") }
        // The binding is keyed by u1002, and storage still holds u1002, so the bind attached
        // WeChat to the signed-in account without switching.
        assertTrue(synchronized(backend.server.state) { backend.server.state.wechatBindings.containsKey("u1002") })
        assertTrue(compose.shows("已绑定微信"))
        assertEquals("u1002", compose.services.storage.userId)
    }

    @Test
    fun aWechatOwnedByAnotherAccountSwitchesToThatAccount() {
        // The seed account u1001 owns the WeChat of the mock code "mock-device-seed-u1001".
        compose.activity.getSharedPreferences("ad-session", 0).edit().putString("device_id", "seed-u1001").commit()
        // The device id above is written synchronously with commit, before the app is brought to
        // its start and signs in.
        compose.startAtHome()
        compose.signInSeed(backend, "13900000002")
        bindInMockMode()
        compose.settleUntil { compose.shows("已切换到该微信的账号") }
        assertEquals("u1001", compose.services.storage.userId)
        // The stored token must resolve on the server to u1001, so the whole session was replaced,
        // not only the stored id. The next line checks that u1002 gained no binding.
        assertEquals("u1001", synchronized(backend.server.state) { backend.server.state.userForToken(compose.services.storage.token) })
        assertFalse(synchronized(backend.server.state) { backend.server.state.wechatBindings.containsKey("u1002") })

        // Back on the profile editor, which reads that account, its nickname field too.
        compose.onNodeWithText("返回").performClick()
        compose.settleUntil { compose.shows("编辑资料") && compose.shows("139****0001") }
        // The nickname field is an editable node holding 小金, the value expected for u1001. This
        // shows the editor reloaded the new account's profile rather than keeping u1002's.
        compose.onNode(hasSetTextAction() and hasText("小金")).assertExists()
    }
}

/*
 * Tests the login screen the app lands on when the stub's guestLoginRequired flag is on. The
 * loginWall resource sets that flag after the backend starts and before the activity launches, so
 * the app meets the wall on its first start. Each login path (mock WeChat, SMS code, one-click)
 * ends in landedAtHome. That check requires a non-guest stored session and home's carousel on
 * screen, and then confirms the server's user record agrees. The last test turns the wall off and
 * instead disables the account on the server, driving the forced logout back to the login header.
 */
package com.ad.app.login

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.settleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login screen behind the server's login wall: WeChat (mock mode), SMS code, one-click; and the forced logout. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Chained after backend, so server state exists, and before compose, so the flag is already
     * set when MainActivity starts.
     */
    private val loginWall = object : ExternalResource() {
        override fun before() {
            backend.server.state.guestLoginRequired = true
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(loginWall).around(AgreedUser()).around(compose)

    private val header = "wechat-login-screen.wechat-login-screen.header"

    /**
     * Requires both the header tag and the 手机号登录 entry, so the screen is fully composed before a
     * test taps it.
     */
    private fun atLoginWall() = compose.settleUntil { compose.has(header) && compose.shows("手机号登录") }

    /**
     * Looks up the server's record for the app's stored user id. It throws if the app has no id or
     * the server has no such user.
     */
    private fun serverUser() = synchronized(backend.server.state) { backend.server.state.users.getValue(compose.services.storage.userId!!) }

    /** Logged in as a real account, the app goes on to its start route, the home tab. */
    private fun landedAtHome() {
        compose.settleUntil { !compose.services.storage.isGuest && compose.has("discover-carousel") }
        assertFalse(serverUser().getBoolean("is_guest"))
    }

    @Test
    fun theWallHoldsTheGuestAndWechatLoginInMockModeGoesOnWithARealAccount() {
        atLoginWall()
        compose.onNodeWithText("游客进入").performClick()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        // After 游客进入 and a system back, the header must still be there: the wall keeps a guest on
        // the login screen.
        assertTrue(compose.has(header))

        compose.onNodeWithTag("wechat-login-screen.wechat-login-screen.button-2").performClick()
        // The mock dialog is expected to offer exactly two clickable nodes. The next line taps the
        // one that is not 取消.
        compose.settleUntil { compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()) and !hasText("取消")).onFirst().performClick()
        landedAtHome()
        // The real account that results must own a WeChat binding on the server.
        assertTrue(synchronized(backend.server.state) { backend.server.state.wechatBindings.containsKey(compose.services.storage.userId) })
    }

    @Test
    fun smsLoginShowsTheServersRefusalOfAWrongCodeAndLogsInWithTheIssuedOne() {
        atLoginWall()
        compose.onNodeWithText("手机号登录").performClick()
        compose.settleUntil { compose.shows("获取验证码") }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("13912345678")
        compose.onNodeWithText("获取验证码").performClick()
        compose.settleUntil { synchronized(backend.server.state) { "13912345678" in backend.server.state.smsCodes } }
        val code = synchronized(backend.server.state) { backend.server.state.smsCodes.getValue("13912345678") }
        // The second editable field on the screen, taken by position, is the code field.
        val codeField = compose.onAllNodes(hasSetTextAction())[1]
        // Always differs from the issued code: 111111 if the stub issued 000000, otherwise 000000.
        codeField.performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("登录并继续").performSemanticsAction(SemanticsActions.OnClick)
        // Shown in the sheet's own window (beside its button), not only in the activity's under it.
        val inSheet = hasText("验证码错误或已过期") and hasAnyAncestor(hasAnyDescendant(hasText("登录并继续")))
        // The unmerged tree lets the message text match as its own node instead of being merged
        // into a parent.
        compose.settleUntil { compose.onAllNodes(inSheet, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // A refused code leaves the session a guest's.
        assertTrue(compose.services.storage.isGuest)

        // Replaces the wrong digits in the same field before retrying.
        codeField.performTextReplacement(code)
        compose.onNodeWithText("登录并继续").performSemanticsAction(SemanticsActions.OnClick)
        landedAtHome()
        assertEquals("13912345678", serverUser().getString("phone"))
    }

    @Test
    fun oneClickLoginSignsInWithTheCarriersNumber() {
        atLoginWall()
        compose.settleUntil { compose.shows("本机号码一键登录") }
        compose.onNodeWithText("本机号码一键登录").performClick()
        landedAtHome()
        // The server account must carry the number the one-click path is expected to report in
        // this setup.
        assertEquals("13800138000", serverUser().getString("phone"))
    }

    @Test
    fun aDisabledAccountIsLoggedOutToTheLoginScreen() {
        // Runs inside the test, after loginWall has set the flag, and turns it off so the app
        // starts past the wall.
        backend.server.state.guestLoginRequired = false
        compose.settleUntil { compose.services.storage.userId != null && compose.has("discover-carousel") }
        // serverUser returns the server's own JSON object, so put edits the stored record. The
        // edit sits inside the lock because it mutates shared state.
        synchronized(backend.server.state) { serverUser().put("status", "DISABLED") }
        // The profile sync is how the app meets the DISABLED status. The test then expects the
        // 重新选择登录方式 prompt, which leads back to the login header.
        runBlocking { compose.services.sessionService.syncProfile() }
        compose.settleUntil { compose.shows("重新选择登录方式") }
        compose.onNodeWithText("重新选择登录方式").performClick()
        compose.settleUntil { compose.has(header) }
    }
}

/*
 * Covers settings and account deletion. openSettings starts at home, can sign in with a seeded
 * phone account and start at home again, then opens the mine tab and taps its settings icon.
 * deleteAccount walks the two-step confirmation: first the typed phrase and the checkbox, then the
 * final dialog. The signed-in tests check the stub's users and tokens under its lock. The guest
 * case mounts DeleteAccountScreen alone through showRoute in a small NavHost, because a guest's
 * settings give no way to it.
 */
package com.ad.app.mine

import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.nav.DeleteAccountScreen
import app.ui.components.AppMessageHost
import app.ui.components.LocalAppMessage
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.login.signInSeed
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import com.ad.app.showRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings and account deletion from the app's start (the mine tab's settings icon); a guest, who is offered no deletion, through the graph's route function. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * This is a getter, so each access reads the backend's current server state. Tests lock on
     * that state before they read users or tokens.
     */
    private val state get() = backend.server.state

    /** From the app's start, optionally after a phone login (with the profile synced as the app does): the mine tab's settings icon. */
    private fun openSettings(loggedIn: Boolean) {
        compose.startAtHome()
        if (loggedIn) {
            compose.signInSeed(backend, "13800000021")
            // A second startAtHome follows sign-in, so the tab is opened from home again under the
            // new account.
            compose.startAtHome()
        }
        compose.onAllNodes(hasText("我的")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The icon is found by content description once the tab has composed it. onFirst picks one
        // node if several match.
        compose.settleUntil { compose.onAllNodes(hasContentDescription("系统设置")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("系统设置")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun deleteAccount() {
        compose.settleUntil { compose.shows("确认注销账号") }
        compose.onNode(hasSetTextAction()).performTextReplacement("确认注销")
        // The checkbox label is longer than this phrase, hence the substring match.
        compose.onNodeWithText("我已阅读注销说明", substring = true).performClick()
        compose.onNodeWithText("确认注销账号").performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("确认永久注销") }
        // The text field typed into earlier also holds 确认注销, so the dialog's button is picked out
        // as clickable and not editable.
        compose.onNode(hasText("确认注销") and hasClickAction() and !hasSetTextAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun logOutEndsTheSessionOnTheServerAndContinuesAsAGuest() {
        openSettings(loggedIn = true)
        val oldToken = compose.services.storage.token!!
        val userId = compose.services.storage.userId!!
        compose.settleUntil { compose.shows("退出登录") }
        compose.onNodeWithText("退出登录").performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("退出后以游客继续浏览") }
        // The settings row and the dialog button both read 退出登录. The last clickable match is taken
        // as the dialog's button.
        compose.onAllNodes(hasText("退出登录") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The splash again, which goes on as a guest to the home tab.
        compose.settleUntil { compose.services.storage.userId.let { it != null && it != userId } && compose.has("discover-carousel") }
        // The old token must be gone from the stub, and the new id must be a guest in the stub's
        // users.
        assertFalse(synchronized(state) { state.tokens.containsKey(oldToken) })
        val newUser = compose.services.storage.userId!!
        assertNotEquals(userId, newUser)
        assertTrue(synchronized(state) { state.users.getValue(newUser).getBoolean("is_guest") })
    }

    @Test
    fun aChangedSettingIsStoredWhereTheAppReadsIt() {
        openSettings(loggedIn = false)
        compose.settleUntil { compose.shows("显示模式") }
        compose.onNodeWithText("显示模式").performClick()
        compose.onNodeWithText("大").performSemanticsAction(SemanticsActions.OnClick)
        // Choosing 大 must set darkMode and give a reader scale of 1.15, both read back from the
        // app's storage.
        compose.settleUntil { compose.services.storage.darkMode }
        assertEquals(1.15f, compose.services.storage.readerScale())
    }

    @Test
    fun checkingForUpdatesWhenUpToDateSaysSo() {
        openSettings(loggedIn = false)
        compose.settleUntil { compose.shows("检查更新") }
        compose.onNodeWithText("检查更新").performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("当前已是最新版本") }
    }

    @Test
    fun deletingTheAccountRemovesTheUserAndOpensTheWechatLogin() {
        openSettings(loggedIn = true)
        val userId = compose.services.storage.userId!!
        compose.settleUntil { compose.shows("注销账号") }
        // The row may sit below the fold. Scroll errors are swallowed, so a row that is already in
        // view, or outside a scrolling container, still gets the click.
        compose.onAllNodes(hasText("注销账号")).onFirst().also { runCatching { it.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        deleteAccount()
        compose.settleUntil { compose.has("wechat-login-screen.wechat-login-screen.header") }
        synchronized(state) {
            assertFalse(state.users.containsKey(userId))
            // containsValue checks that no token of any kind still maps to the deleted user id,
            // not only the current token.
            assertFalse(state.tokens.containsValue(userId))
        }
        // The app's local token must be cleared as well.
        assertEquals(null, compose.services.storage.token)
    }

    @Test
    fun aGuestIsRefusedDeletion() {
        // A guest's settings offer no deletion: the route alone.
        compose.settleUntil { compose.services.storage.userId != null && compose.services.storage.isGuest }
        compose.showRoute { container ->
            val nav = rememberNavController()
            NavHost(nav, "deleteAccount") {
                composable("deleteAccount") { DeleteAccountScreen(nav, container) }
                // The wechatLogin destination is a plain text marker. If it is absent afterwards,
                // the screen did not navigate there.
                composable("wechatLogin") { Text("wechat-login-page") }
            }
            AppMessageHost(LocalAppMessage.current)
        }
        val userId = compose.services.storage.userId!!
        deleteAccount()
        compose.settleUntil { compose.shows("游客账户不能注销") }
        // The refused guest's record must still be on the stub.
        assertTrue(synchronized(state) { state.users.containsKey(userId) })
        assertFalse(compose.shows("wechat-login-page"))
    }
}

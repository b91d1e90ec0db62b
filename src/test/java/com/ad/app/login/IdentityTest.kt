/*
 * Exercises the real-name identity page in two ways: through the app from its start for a
 * signed-in seed account, and alone in a NavHost for the guest the app creates on launch. The
 * signed-in tests fill in name and ID number, tick the consent line and submit. They then inspect
 * the stub's realNames map to see whether the server was called and what masked record it kept.
 * The guest test hosts IdentityScreen beside a placeholder wechatLogin route, so the placeholder's
 * text appearing proves the page navigated there.
 */
package com.ad.app.login

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.nav.IdentityScreen
import app.ui.components.AppMessageHost
import app.ui.components.LocalAppMessage
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import com.ad.app.showRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The identity page, from the app's start (the profile editor's 实名认证); a guest, whose profile card opens nothing, through the graph's route function. */
@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * Copies the map under the state's lock, so assertions work on a stable snapshot instead of
     * the live map.
     */
    private fun realNames() = synchronized(backend.server.state) { backend.server.state.realNames.toMap() }

    /** Signed in, from the app's start: the profile editor's 实名认证. */
    private fun openIdentity() {
        compose.startAtHome()
        compose.signInSeed(backend, "13800000009")
        compose.openProfileEdit("实名认证")
    }

    private fun fill(idCard: String) {
        // Waits for the submit button first, because the page may still be loading after
        // openProfileEdit taps its entry.
        compose.settleUntil { compose.shows("提交核验") }
        // Fields are matched as editable nodes carrying the texts 真实姓名 and 证件号码.
        compose.onNode(hasSetTextAction() and hasText("真实姓名")).performTextReplacement("张三")
        compose.onNode(hasSetTextAction() and hasText("证件号码")).performTextReplacement(idCard)
        compose.onNodeWithText("我确认使用本人信息", substring = true).performClick()
        compose.onNodeWithText("提交核验").performClick()
    }

    @Test
    fun submittingNameAndIdVerifiesTheAccountAndShowsTheMaskedRecord() {
        openIdentity()
        // An 18-character number ending in X, so a letter in the last place is accepted.
        fill("11010519491231002X")
        compose.settleUntil { compose.shows("实名认证已完成") }
        val record = realNames().getValue(compose.services.storage.userId!!)
        // The masked name keeps only the first character: 张三 is stored as 张*.
        assertEquals("张*", record.getString("name_masked"))
        assertTrue(compose.shows("张*"))
        // The ID mask is not recomputed here; the test only checks that the page shows whatever
        // the server stored.
        assertTrue(compose.shows(record.getString("id_card_masked")))
    }

    @Test
    fun anIdNumberShorterThanEighteenIsRefusedWithoutCallingTheServer() {
        openIdentity()
        // The same number without its final X: 17 characters. The page must refuse it with the
        // 18-digit message, and realNames stays empty.
        fill("11010519491231002")
        compose.settleUntil { compose.shows("请输入18位身份证号码") }
        assertTrue(realNames().isEmpty())
    }

    @Test
    fun aGuestIsSentToTheWechatLogin() {
        // Waits only for the launch guest's user id and never signs in, so IdentityScreen sees a
        // guest session.
        compose.settleUntil { compose.services.storage.userId != null }
        compose.showRoute { container ->
            val nav = rememberNavController()
            NavHost(nav, "identity") {
                composable("identity") { IdentityScreen(nav, container) }
                composable("wechatLogin") { Text("wechat-login-page") }
            }
            // The message host is composed beside the NavHost so that messages sent through
            // LocalAppMessage have somewhere to render, as in showGraphRoute.
            AppMessageHost(LocalAppMessage.current)
        }
        compose.settleUntil { compose.shows("请先微信登录") }
        compose.onNodeWithText("微信登录").performClick()
        compose.settleUntil { compose.shows("wechat-login-page") }
    }
}

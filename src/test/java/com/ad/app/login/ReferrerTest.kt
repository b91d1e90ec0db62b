/*
 * Tests the referrer page that appears at startup when the stub's referrerRequired flag is set
 * before the activity launches. Every test first waits for 确认推荐关系. The binding test goes through
 * code entry, the check and the confirm dialog, then expects home plus a referrers entry keyed by
 * the stored user id. The seven-digit test expects a disabled button and nothing recorded. The
 * logout test compares the session token before and after, both in the app and on the server.
 */
package com.ad.app.login

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.settleUntil
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The referrer page, which the splash opens while the account must bind a referrer. */
@RunWith(RobolectricTestRunner::class)
class ReferrerTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Sits between backend and the activity in the rule chain, so the flag is in place before the
     * splash asks the server about the account.
     */
    private val referrerRequired = object : ExternalResource() {
        override fun before() {
            backend.server.state.referrerRequired = true
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(referrerRequired).around(AgreedUser()).around(compose)

    /**
     * Copies the map under the state's lock, so assertions read a snapshot.
     */
    private fun referrers() = synchronized(backend.server.state) { backend.server.state.referrers.toMap() }

    private fun startAtReferrerPage() {
        compose.settleUntil { compose.shows("确认推荐关系") }
    }

    @Test
    fun bindingAnEightDigitCodeRecordsTheReferrerAndGoesOnToHome() {
        startAtReferrerPage()
        // Eight digits, the length this page accepts.
        compose.onNode(hasSetTextAction()).performTextReplacement("10010001")
        compose.onNodeWithText("核对邀请码并继续").performClick()
        compose.settleUntil { compose.shows("确认绑定推荐人") }
        compose.onNodeWithText("确认绑定").performClick()
        compose.settleUntil { compose.has("discover-carousel") }
        assertEquals("10010001", referrers().getValue(compose.services.storage.userId!!).getString("code"))
        assertFalse(compose.shows("确认推荐关系"))
    }

    @Test
    fun aSevenDigitCodeCannotBeSent() {
        startAtReferrerPage()
        compose.onNode(hasSetTextAction()).performTextReplacement("1001000")
        // The tap after assertIsNotEnabled checks that pressing the disabled button does nothing:
        // no confirm dialog opens and no referrer is recorded.
        compose.onNodeWithText("核对邀请码并继续").assertIsNotEnabled().performClick()
        compose.waitForIdle()
        assertFalse(compose.shows("确认绑定推荐人"))
        assertTrue(referrers().isEmpty())
    }

    @Test
    fun loggingOutEndsTheSessionOnTheServerAndStartsOverAtTheSplash() {
        startAtReferrerPage()
        // The token held before logout, kept so the test can check that the server drops it.
        val token = compose.services.storage.token!!
        compose.onNodeWithText("退出当前账号").performClick()
        // The splash signs in a new guest, who again has to bind a referrer.
        compose.settleUntil { compose.services.storage.token.let { it != null && it != token } && compose.shows("确认推荐关系") }
        // The old token is gone from the server's token map, so the session ended on the server
        // and not only in the app.
        assertFalse(synchronized(backend.server.state) { backend.server.state.tokens.containsKey(token) })
        assertNotEquals(token, compose.services.storage.token)
    }
}

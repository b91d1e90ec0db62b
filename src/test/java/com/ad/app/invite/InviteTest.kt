/*
 * Tests of the invite page opened from home's 邀请好友 entry. Each signed-in test signs in a seeded
 * account and then adds invitees straight into the server's users and referrers under the state's
 * lock, so the page has data to show. The share test reads what the activity started from
 * Robolectric's application shadow: a chooser wrapping an ACTION_SEND text, and later a PNG share
 * through a content URI. The detail test gives an invitee a task reward and checks that the
 * inviter's reward unlock is credited once. The last test stays a guest and gets a login prompt
 * instead of a code.
 */
package com.ad.app.invite

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.login.signInSeed
import com.ad.app.settleUntil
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

/** The invite page from the app's start (home's 邀请好友): the user's code and invitees (again on 刷新), sharing the invite link, a friend's progress, and a guest asked to log in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class InviteTest {
    /**
     * The qualifier gives the device a height of 2000 dp, so more of the invite page is laid out
     * at once.
     */
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /** Taps the first node showing [text] (an entry, or a button in the share sheet). */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** From home: the 邀请好友 entry. */
    private fun openInvite() = tap("邀请好友")

    /**
     * This takes the next activity the application started, or null if none; each call uses up
     * one.
     */
    private fun nextStarted(): Intent? = shadowOf(compose.activity.application).nextStartedActivity

    @Test
    fun theInvitePageShowsTheCodeAndInviteesAndSharesTheLink() {
        compose.startAtHome()
        // The invitees below are tied to inviter u1001 with code 10010001, which the page must
        // show for this account.
        compose.signInSeed(backend, "13900000001")
        synchronized(backend.server.state) {
            val state = backend.server.state
            // u77 is a non-guest user bound to code 10010001, so the page lists 小明 as an invitee.
            state.users["u77"] = JSONObject().put("id", "u77").put("nickname", "小明").put("is_guest", false)
            state.referrers["u77"] = JSONObject().put("code", "10010001").put("inviter_id", "u1001").put("bound_at", "2026-01-02T10:00:00+08:00")
        }
        openInvite()
        compose.settleUntil { compose.shows("10010001") && compose.shows("小明") }
        // A friend who binds the code while the page is open shows after 刷新.
        synchronized(backend.server.state) {
            val state = backend.server.state
            // A second invitee, added while the page is open, is expected to appear only after 刷新.
            state.users["u78"] = JSONObject().put("id", "u78").put("nickname", "小红").put("is_guest", false)
            state.referrers["u78"] = JSONObject().put("code", "10010001").put("inviter_id", "u1001").put("bound_at", "2026-01-03T10:00:00+08:00")
        }
        tap("刷新")
        compose.settleUntil { compose.shows("小红") }

        compose.onNodeWithTag("invite-screen.share", useUnmergedTree = true).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The share sheet shows the invite link, which ends with the code as its query.
        compose.settleUntil { compose.shows("/share/invite?invite_code=10010001") }
        tap("系统分享")
        val chooser = nextStarted()!!
        // The started activity is the chooser; the actual send intent is carried in its
        // EXTRA_INTENT.
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        // Only the end of the text is checked, so the host of the base URL doesn't matter.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/share/invite?invite_code=10010001"))

        compose.onNodeWithTag("invite-screen.share", useUnmergedTree = true).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("生成邀请海报") }
        tap("生成邀请海报")
        // The poster is produced before its share starts, so the test waits with peek, which
        // doesn't use up the intent.
        compose.settleUntil { shadowOf(compose.activity.application).peekNextStartedActivity() != null }
        val poster = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", poster.type)
        // The image goes out as a content URI rather than a file path.
        assertEquals("content", poster.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.scheme)
    }

    @Test
    fun inviteDetailShowsAFriendsStageProgressAndCreditsTheUnlockOnce() {
        compose.startAtHome()
        compose.signInSeed(backend, "13900000001")
        synchronized(backend.server.state) {
            val state = backend.server.state
            state.users["u77"] = JSONObject().put("id", "u77").put("nickname", "小明").put("is_guest", false)
            state.referrers["u77"] = JSONObject().put("code", "10010001").put("inviter_id", "u1001").put("bound_at", "2026-01-02T10:00:00+08:00")
            // A TASK_REWARD credit of 120 to u77 is the friend's progress that the detail page
            // shows.
            state.credit("u77", 120, "TASK_REWARD", "", "2026-01-03T10:00:00+08:00")
        }
        openInvite()
        // A friend's card on the invite page opens the progress.
        compose.settleUntil { compose.shows("小明") }
        tap("查看进度 ›")
        // The page shows 50 unlocked, 200 still to unlock, and 第 2 档 for 小明.
        compose.settleUntil { compose.has("invite-detail-screen.invite-detail-screen.header") && compose.shows("小明") && compose.shows("已解锁 50") && compose.shows("待解锁 200") && compose.shows("第 2 档") }
        val credits = synchronized(backend.server.state) {
            // Ledger entries are counted for u1001 with reason INVITE_REWARD and amount 50.
            backend.server.state.ledger.count { it.optString("user_id") == "u1001" && it.optString("reason") == "INVITE_REWARD" && it.getInt("amount") == 50 }
        }
        // Exactly one entry: the unlock was credited once, even though the progress was shown.
        assertEquals(1, credits)
    }

    @Test
    fun aGuestIsAskedToLogIn() {
        compose.startAtHome()
        openInvite()
        compose.settleUntil { compose.shows("登录后查看邀请记录") && compose.shows("去登录") }
        // A guest sees the login prompt, and 我的邀请码 isn't shown.
        assertTrue(!compose.shows("我的邀请码"))
    }
}

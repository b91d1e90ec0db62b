package com.ad.app.invite

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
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
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The new user's rewards: the registration reward sheet at the start, the prompt on home, and binding a friend's code on newUserReward (from the mine tab's pending reward). */
@RunWith(RobolectricTestRunner::class)
class NewUserRewardsTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /** Taps [text] in the dialog that shows [title] (the home page under it has buttons of the same name). */
    private fun tapIn(title: String, text: String) =
        compose.onAllNodes(hasText(text) and hasAnyAncestor(hasAnyDescendant(hasText(title)))).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** Taps [text] once it is enabled (the page may still be busy). */
    private fun tap(text: String) {
        compose.settleUntil { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and isEnabled()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** From the app's start as the new user [phone]: the registration sheet put off, then the mine tab's pending invite reward. */
    private fun showNewUserReward(phone: String) {
        compose.startAtHome()
        compose.signInSeed(backend, phone)
        compose.settleUntil { compose.shows("注册成功，欢迎加入") }
        tapIn("注册成功，欢迎加入", "稍后领取")
        compose.settleUntil { !compose.shows("注册成功，欢迎加入") }
        tap("我的")
        compose.settleUntil { compose.shows("待领取") }
        compose.onAllNodes(hasText("待领取", substring = true)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("填写好友邀请码") || compose.shows("暂无可领取的邀请奖励") }
    }

    /** Types [code] into the claim card under the reward. */
    private fun enter(code: String) {
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasSetTextAction())
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(code)
    }

    private fun bind(code: String) {
        enter(code)
        tap("核对邀请码")
        compose.settleUntil { compose.shows("绑定这个邀请码？") && compose.shows(code) }
        tap("确认绑定")
    }

    private fun credits(userId: String, reason: String) = synchronized(backend.server.state) {
        backend.server.state.ledger.count { it.optString("user_id") == userId && it.optString("reason") == reason }
    }

    @Test
    fun theRegistrationRewardIsShownAtTheStartAndClaimedOnce() {
        compose.startAtHome()
        compose.signInSeed(backend, "13900000077")
        compose.settleUntil { compose.shows("注册成功，欢迎加入") && compose.shows("188") }
        tapIn("注册成功，欢迎加入", "立即领取")
        compose.settleUntil { !compose.shows("注册成功，欢迎加入") }
        val userId = compose.services.storage.userId!!
        assertEquals(1, credits(userId, "REGISTER_REWARD"))
        assertEquals(188, synchronized(backend.server.state) { backend.server.state.balance(userId) })
        // A second claim answers the claimed reward and credits nothing more.
        val again = runBlocking { compose.services.sessionService.claimRegistrationReward() }
        assertEquals("CLAIMED", (again as LoadResult.Success).value.status)
        assertEquals(1, credits(userId, "REGISTER_REWARD"))
    }

    @Test
    fun theNewUserRewardPromptOpensTheClaimPageOnce() {
        compose.startAtHome()
        compose.signInSeed(backend, "13900000080")
        // The prompt waits for the registration reward's sheet.
        compose.settleUntil { compose.shows("注册成功，欢迎加入") }
        assert(!compose.shows("有一份邀请奖励等你领取"))
        tapIn("注册成功，欢迎加入", "立即领取")
        compose.settleUntil { compose.shows("有一份邀请奖励等你领取") }
        tap("去领取邀请奖励")
        compose.settleUntil { compose.shows("填写好友邀请码") }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.settleUntil { compose.has("discover-carousel") }
        // Done for this user, it does not come back.
        assert(runCatching { compose.settleUntil(3_000) { compose.shows("有一份邀请奖励等你领取") } }.isFailure)
    }

    @Test
    fun aFriendsCodeIsBoundAndItsRewardShown() {
        showNewUserReward("13900000079")
        assert(compose.shows("100 "))
        bind("10010001")
        compose.settleUntil { compose.shows("邀请奖励到账") && compose.shows("+100") }
        val userId = compose.services.storage.userId!!
        synchronized(backend.server.state) {
            assertEquals("10010001", backend.server.state.referrers.getValue(userId).getString("code"))
            assertEquals(100, backend.server.state.balance(userId))
        }
    }

    @Test
    fun malformedOwnAndSecondCodesAreRefused() {
        showNewUserReward("13900000078")
        val userId = compose.services.storage.userId!!
        val own = synchronized(backend.server.state) { backend.server.state.users.getValue(userId).getString("invite_code") }
        // Letters are dropped and a code may not start with 0: no check is offered.
        enter("0a1234567")
        compose.settleUntil { compose.shows("首位不能为0") }
        compose.onAllNodes(hasText("核对邀请码")).onFirst().assertIsNotEnabled()
        bind(own)
        compose.settleUntil { compose.shows("不能绑定自己的邀请码") }
        // Bound meanwhile elsewhere (an invite link), a second code is refused and the first one stays.
        assert(runBlocking { compose.services.updateService.bindInvite("10010001") } is LoadResult.Success)
        bind("88886666")
        compose.settleUntil { compose.shows("已绑定邀请人") }
        synchronized(backend.server.state) {
            assertEquals("10010001", backend.server.state.referrers.getValue(userId).getString("code"))
            assertEquals(100, backend.server.state.balance(userId))
        }
    }
}

/*
 * Drives the family page from the app's start through the mine tab, seeding families directly into
 * the stub's state with FamilyRoutes under the state's lock. Each test calls me() first, which
 * waits for the app's user id before any seeding that needs it. The tests check both the text on
 * screen and the server's membership, family status and balances. Some steps call
 * rewardStatusService directly with runBlocking to reach server rules the screens do not trigger:
 * a repeated extract key, joining a full family, and a member's extract.
 */
package com.ad.app.family

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.startup.LoadResult
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.FamilyRoutes

/** The family page and a member's detail, from the app's start (the mine tab's 家庭计划) against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class FamilyTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * A getter, so each use reads backend.server.state afresh, and callers lock on that object
     * before touching it.
     */
    private val state get() = backend.server.state

    /** Clicks the first node with [text], scrolled into view where it sits in scrolled content (not in a sheet). */
    private fun click(text: String, exact: Boolean = false) = compose.onAllNodesWithText(text, substring = !exact).onFirst()
        .also { runCatching { it.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Seeding that needs the app's own user must wait for storage to hold an id.
     */
    private fun me(): String {
        compose.settleUntil { compose.services.storage.userId != null }
        return compose.services.storage.userId!!
    }

    /** A user of the stub other than the app's, with a nickname. */
    private fun otherUser(id: String, nickname: String) = synchronized(state) {
        // Only id and nickname are stored; the nickname is what member rows show.
        state.users[id] = JSONObject().put("id", id).put("nickname", nickname)
    }

    /**
     * Returns null for a user in no family, as the leave test asserts.
     */
    private fun membership(user: String) = synchronized(state) { FamilyRoutes.membership(state, user) }

    /** A family that [user] leads, with u-kid (小明) as a member who gave it 500; its number. */
    private fun familyWithBalanceLedBy(user: String): String {
        otherUser("u-kid", "小明")
        return synchronized(state) {
            // create returns the new family's number, which join and the screens use.
            FamilyRoutes.create(state, user, "李家").also {
                FamilyRoutes.join(state, it, "u-kid")
                // This 500 is the family balance the extract tests draw on: 300 through the UI,
                // then 100, leaving 100.
                FamilyRoutes.contribute(state, "u-kid", 500)
            }
        }
    }

    /** From the app's start: the mine tab's 家庭计划 entry. */
    private fun showFamily() {
        compose.startAtHome()
        // Exact match, because click otherwise matches substrings and could hit another node whose
        // text contains 我的.
        click("我的", exact = true)
        compose.settleUntil { compose.shows("家庭计划") }
        click("家庭计划")
    }

    @Test
    fun aUserWithoutAFamilyCreatesOneAndLeadsIt() {
        val user = me()
        showFamily()
        compose.settleUntil { compose.shows("你还没有家庭") }
        click("创建家庭")
        compose.onNodeWithTag("family-screen.create.input", useUnmergedTree = true).performTextInput("幸福一家")
        click("创建", exact = true)
        compose.settleUntil { compose.shows("家庭编号 ") }
        val member = membership(user)!!
        // The creator becomes the family's leader.
        assertEquals("LEADER", member.getString("role"))
        assertTrue(compose.shows("幸福一家"))
    }

    @Test
    fun aSecondUserJoinsByTheNumberAfterThePreview() {
        val user = me()
        otherUser("u-leader", "家主小王")
        val no = synchronized(state) { FamilyRoutes.create(state, "u-leader", "王家") }
        showFamily()
        compose.settleUntil { compose.shows("加入家庭") }
        click("加入家庭")
        compose.onNodeWithTag("family-screen.join.input", useUnmergedTree = true).performTextInput(no)
        click("查看家庭")
        compose.settleUntil { compose.shows("确认加入家庭") }
        // Only the leader belongs so far, so the preview shows one of five places taken.
        assertTrue(compose.shows("1/5"))
        click("确认加入家庭")
        compose.settleUntil { compose.shows("家庭编号 $no") }
        assertEquals(no, membership(user)!!.getString("family_no"))
        // A member sees another member's records as private.
        click("家主小王")
        // Opening another member's row shows that their income records are private.
        compose.settleUntil { compose.shows("他们只允许自己查看收入记录") }
    }

    @Test
    fun theFundsPageOnAndAMemberRowOpensItsContributions() {
        val user = me()
        otherUser("u-kid", "小明")
        synchronized(state) {
            // The app's user leads this family, so the funds list and member rows are visible to
            // them.
            val no = FamilyRoutes.create(state, user, "李家")
            FamilyRoutes.join(state, no, "u-kid")
            FamilyRoutes.contribute(state, "u-kid", 120)
            FamilyRoutes.contribute(state, "u-kid", 80)
            // 120 + 80 + 19 × 5 = 295 in 21 contributions, one more than a page holds.
            repeat(19) { FamilyRoutes.contribute(state, "u-kid", 5) }
        }
        showFamily()
        // Newest first, 20 a page: the oldest fund (+120) comes with the second page, once the list is scrolled down.
        compose.settleUntil { compose.shows("+80") }
        // Scrolling to the last item of the first page makes the list load the second page.
        compose.onAllNodesWithText("+80", substring = true).onFirst().performScrollTo()
        compose.settleUntil { compose.shows("+120") }
        click("小明")
        compose.settleUntil { compose.shows("累计贡献") && compose.shows("+5") }
        // The member's total contribution, 295, is shown.
        assertTrue(compose.shows("295"))
    }

    @Test
    fun theInviteSheetShowsTheNumberAsAQrCodeCopiesAndSharesIt() {
        val user = me()
        val no = synchronized(state) { FamilyRoutes.create(state, user, "李家") }
        showFamily()
        compose.settleUntil { compose.shows("邀请家人") }
        click("邀请家人")
        // The QR code is found by content description, which carries the family number.
        compose.settleUntil { compose.onAllNodesWithContentDescription("家庭编号二维码 $no").fetchSemanticsNodes().isNotEmpty() }
        click("复制", exact = true)
        compose.settleUntil { compose.shows("家庭编号已复制") }
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        // Copy puts the bare family number in the clipboard's first item.
        assertEquals(no, clipboard.primaryClip?.getItemAt(0)?.text.toString())
        click("分享给家人")
        var chooser: Intent? = null
        // nextStartedActivity consumes the started intent, so it is polled until the share chooser
        // appears.
        compose.settleUntil { chooser = shadowOf(compose.activity.application).nextStartedActivity; chooser != null }
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that intent's text must
        // contain the number.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(no))
    }

    @Test
    fun aMemberLeavesAfterTheConfirmation() {
        val user = me()
        otherUser("u-leader", "家主小王")
        val no = synchronized(state) { FamilyRoutes.create(state, "u-leader", "王家").also { FamilyRoutes.join(state, it, user) } }
        showFamily()
        compose.settleUntil { compose.shows("退出家庭") }
        click("退出家庭")
        click("确认退出")
        compose.settleUntil { compose.shows("已退出家庭") && compose.shows("你还没有家庭") }
        // Leaving removes only the member; the family stays ACTIVE under its leader.
        assertEquals(null, membership(user))
        assertEquals("ACTIVE", synchronized(state) { state.families.getValue(no).getString("status") })
    }

    @Test
    fun theLeaderDissolvesTheFamilyAfterTheConfirmation() {
        val user = me()
        val no = synchronized(state) { FamilyRoutes.create(state, user, "我的家") }
        showFamily()
        compose.settleUntil { compose.shows("解散家庭") }
        click("解散家庭")
        click("确认解散")
        compose.settleUntil { compose.shows("家庭已解散") && compose.shows("你还没有家庭") }
        // Dissolving marks the family DISSOLVED in the stub rather than deleting it.
        assertEquals("DISSOLVED", synchronized(state) { state.families.getValue(no).getString("status") })
    }

    @Test
    fun theLeaderExtractsTheBalanceOnceEvenWhenTheRequestIsSentTwice() {
        val user = me()
        val no = familyWithBalanceLedBy(user)
        val before = synchronized(state) { state.balance(user) }
        showFamily()
        compose.settleUntil { compose.shows("全部提取") }
        click("全部提取")
        compose.onNodeWithTag("family-screen.extract-family-screen.input", useUnmergedTree = true).performTextInput("300")
        click("确认提取")
        compose.settleUntil { compose.shows("已提取") }
        // Worked: the family had 500, and extracting 300 adds exactly 300 to the leader's balance.
        assertEquals(before + 300, synchronized(state) { state.balance(user) })
        runBlocking {
            // Both calls use the same key; the second returns the first call's result without
            // moving funds again.
            val first = compose.services.rewardStatusService.extractFunds(100, "family-key-1")
            val second = compose.services.rewardStatusService.extractFunds(100, "family-key-1")
            assertEquals("extracted", (first as LoadResult.Success).value.status)
            assertEquals(100, (second as LoadResult.Success).value.amount)
        }
        // Only one 100 was credited: 300 + 100 = 400 over the starting balance.
        assertEquals(before + 400, synchronized(state) { state.balance(user) })
        // 500 − 300 − 100 leaves 100 in the family.
        assertEquals(100, synchronized(state) { state.families.getValue(no).getInt("balance") })
    }

    @Test
    fun anExtractTheServerRefusesAfterAnUnknownOutcomeFreesTheAmount() {
        val user = me()
        val no = familyWithBalanceLedBy(user)
        val before = synchronized(state) { state.balance(user) }
        showFamily()
        compose.settleUntil { compose.shows("全部提取") }
        click("全部提取")
        val input = { compose.onNodeWithTag("family-screen.extract-family-screen.input", useUnmergedTree = true) }
        input().performTextInput("300")
        // The server breaks on the first send (HTTP 500: outcome unknown), then refuses the resend.
        val family = synchronized(state) { state.families.remove(no)!! }
        click("确认提取")
        compose.settleUntil { compose.shows("服务暂时不可用") }
        // Restored with only 100, so resending the same 300 is refused as exceeding the balance.
        synchronized(state) { state.families[no] = family.put("balance", 100) }
        click("确认提取")
        compose.settleUntil { compose.shows("提取金额超出家庭余额") }
        // performTextInput appends, so the field is cleared before the smaller amount is typed.
        input().performTextClearance()
        input().performTextInput("100")
        click("确认提取")
        compose.settleUntil { compose.shows("已提取") }
        // Neither the failed send nor the refused resend moved funds; only the final 100 arrived.
        assertEquals(before + 100, synchronized(state) { state.balance(user) })
    }

    @Test
    fun aFullFamilyAWrongNumberAndAMembersExtractAreRefused() {
        val user = me()
        val full = synchronized(state) {
            // A leader u0 plus u1 to u4 make five members, which fills the family.
            FamilyRoutes.create(state, "u0", "满员家").also { no -> (1..4).forEach { FamilyRoutes.join(state, no, "u$it") } }
        }
        showFamily()
        compose.settleUntil { compose.shows("加入家庭") }
        click("加入家庭")
        // A number the test expects no seeded family to have, so the preview reports it is not
        // found.
        compose.onNodeWithTag("family-screen.join.input", useUnmergedTree = true).performTextInput("00000001")
        click("查看家庭")
        compose.settleUntil { compose.shows("没找到这个家庭") }
        runBlocking {
            assertTrue(compose.services.rewardStatusService.joinFamily(full) is LoadResult.Failure)
            val peek = (compose.services.rewardStatusService.peekFamily(full) as LoadResult.Success).value
            assertFalse(peek.canJoin)
            // The peek still succeeds but reports the family cannot be joined, giving full as the
            // reason.
            assertEquals("full", peek.reason)
        }
        assertEquals(null, membership(user))
        // The user now joins another family as a plain member, so the extract that follows is
        // refused.
        synchronized(state) { FamilyRoutes.join(state, FamilyRoutes.create(state, "u9", "九家"), user) }
        runBlocking { assertTrue(compose.services.rewardStatusService.extractFunds(1, "member-key") is LoadResult.Failure) }
    }
}

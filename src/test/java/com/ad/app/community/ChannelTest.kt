package com.ad.app.community

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.ad.app.appComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import app.nav.ChannelScreen
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.login.showGraphRoute
import com.ad.app.login.signInSeed
import com.ad.app.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The seeded channel of agent 小金 (u1001), from the app's start (the mine tab's 渠道管理). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ChannelTest {
    private val backend = StubBackend()
    private val compose = appComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun press(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun tap(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** A row of the page once the page's load is over, so a tap on it is taken. */
    private fun enabled(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config }

    /** From the app's start, signed in as agent 小金: the mine tab's 渠道管理, offered to active agents and leaders. */
    private fun openChannel() {
        compose.startAtHome()
        compose.signInSeed(backend, "13900000001")
        click("我的")
        compose.settleUntil { compose.shows("渠道管理") }
        click("渠道管理")
    }

    private fun rates(userId: String) = synchronized(backend.server.state) {
        backend.server.state.channelLeaders.values.first { it.getString("user_id") == userId }.getJSONObject("rates").getInt("ad_rate_bp")
    }

    @Test
    fun theAgentSeesItsProfileTeamAndCommissionsByMonthDayAndRecord() {
        openChannel()
        compose.settleUntil { compose.shows("小金渠道") && compose.shows("小美") }
        compose.onNodeWithTag("channel-paid", useUnmergedTree = true).assertTextEquals("170")
        assert(compose.shows("渠道成员 3 人") && compose.shows("团长 1 人"))
        // The first branch (阿强) opens with its member 小美; 阿华 hangs directly under the agent.
        assert(compose.shows("阿强") && compose.shows("阿华"))
        // 阿强 is a branch, not a direct row too: the agent's direct members are 阿强 and 阿华.
        assert(compose.shows("2 位直属成员") && !compose.has("channel-member-c2001"))

        // The newest month opens on its first day, whose records show.
        click("我的返佣")
        compose.settleUntil { compose.shows("会员 c2002") && compose.shows("会员 u1002") }
        assert(compose.shows("2025-12") && compose.shows("2025-11") && compose.shows("12月20日"))
        assert(compose.shows("广告收益返佣") && compose.shows("+120") && compose.shows("已发放") && compose.shows("任务收益返佣") && compose.shows("待发放"))
    }

    @Test
    fun theAgentPromotesAMemberWithRatesAndEditsALeadersRates() {
        openChannel()
        compose.settleUntil { enabled("channel-member-u1002") }
        tap("channel-member-u1002")
        compose.settleUntil { compose.shows("成员详情") }
        press("channel-promote-u1002")
        compose.settleUntil { compose.shows("确认后身份变为团长") }
        compose.onAllNodes(hasSetTextAction() and hasText("0")).onFirst().performTextReplacement("12.5")
        click("确认保存")
        compose.settleUntil { compose.shows("已设为团长") }
        assertEquals(1250, rates("u1002"))
        assertEquals("LEADER", synchronized(backend.server.state) { backend.server.state.channelMembers.getValue("u1002").getString("role") })

        // The promotion reloads the page: the leader's row is tapped once the reload is over.
        compose.settleUntil { enabled("channel-leader-L2") }
        tap("channel-leader-L2")
        compose.settleUntil { compose.shows("团长详情") }
        click("编辑返佣点数")
        compose.settleUntil { compose.shows("团长返佣点数") }
        compose.onAllNodes(hasSetTextAction() and hasText("10")).onFirst().performTextReplacement("20")
        click("确认保存")
        compose.settleUntil { compose.shows("返佣点数已保存") }
        assertEquals(2000, rates("c2001"))
    }

    @Test
    fun theAgentSearchesItsTeamByNickname() {
        openChannel()
        compose.settleUntil { enabled("channel-member-u1002") }
        compose.onAllNodesWithContentDescription("搜索成员").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("小美")
        click("搜索")
        // The match shows under its leader 阿强; the other members are left out.
        compose.settleUntil { compose.shows("搜索：小美") && enabled("channel-member-c2002") }
        assert(compose.shows("阿强"))
        assertFalse(compose.shows("阿华"))
    }

    @Test
    fun aUserWhoIsNoChannelMemberSeesAnEmptyPage() {
        // The mine tab offers no 渠道管理 entry to a user outside the channel: the graph's route alone.
        compose.signInSeed(backend, "13800000009")
        compose.showGraphRoute("channel") { nav, container -> ChannelScreen(nav, container) }
        compose.settleUntil { compose.shows("仅渠道成员可查看") }
        assertFalse(compose.shows("团队结构"))
    }
}

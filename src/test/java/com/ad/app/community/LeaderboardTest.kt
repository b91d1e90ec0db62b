package com.ad.app.community

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import app.nav.LeaderboardScreen
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.login.showGraphRoute
import com.ad.app.login.signInSeed
import com.ad.app.settleUntil
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The ranking of members, from the app's start (the mine tab's 排行榜, offered to active members). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class LeaderboardTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** A member in play who earned [income] today. */
    private fun member(id: String, nickname: String, income: Int) = synchronized(backend.server.state) {
        val state = backend.server.state
        state.users[id] = JSONObject().put("id", id).put("nickname", nickname).put("is_guest", false).put("user_type", "MEMBER")
        state.credit(id, income, "READ_REWARD", "", java.time.OffsetDateTime.now(ZoneOffset.ofHours(8)).toString())
    }

    /** The graph's leaderboard route alone: the mine tab offers no 排行榜 entry to a guest. */
    private fun showLeaderboard() = compose.showGraphRoute("leaderboard") { nav, container -> LeaderboardScreen(nav, container) }

    @Test
    fun thePodiumSharesTiedRanksMyRankIsPinnedAndAnotherPeriodReloads() {
        // Home first: a sign-in restarts the app's navigation, which then comes back to home.
        compose.startAtHome()
        compose.signInSeed(backend, "13800000009")
        member("m1", "小金", 300)
        member("m2", "阿华", 200)
        member("m3", "阿明", 200)
        member("m4", "小周", 10)
        // Tied with the podium's second and third but past its three places: in the rows, once.
        member("m5", "阿亮", 200)
        compose.services.storage.userId!!.let { me -> synchronized(backend.server.state) { backend.server.state.credit(me, 50, "READ_REWARD", "", java.time.OffsetDateTime.now(ZoneOffset.ofHours(8)).toString()) } }
        compose.startAtHome()
        click("我的")
        compose.settleUntil { compose.shows("排行榜") }
        click("排行榜")
        compose.settleUntil { compose.shows("第1名") }
        assertEquals(2, compose.onAllNodesWithText("并列第2名", useUnmergedTree = true).fetchSemanticsNodes().size)
        // Ranks skip after the tie: me fifth, 小周 sixth, in the rows below the podium.
        compose.onNode(hasTestTag("leaderboard-mine") and hasAnyDescendant(hasText("5")), useUnmergedTree = true).assertExists()
        compose.onNode(hasTestTag("leaderboard-list") and hasAnyDescendant(hasText("小周")), useUnmergedTree = true).assertExists()
        for (name in listOf("阿华", "阿明", "阿亮")) assertEquals(name, 1, compose.onAllNodesWithText(name, useUnmergedTree = true).fetchSemanticsNodes().size)

        click("日榜")
        val today = LocalDate.now(ZoneOffset.ofHours(8))
        compose.settleUntil { compose.shows("$today — $today · 北京时间") }
        compose.onNode(hasTestTag("leaderboard-mine") and hasAnyDescendant(hasText("5")), useUnmergedTree = true).assertExists()
    }

    @Test
    fun aGuestIsToldOnlyMembersMaySeeIt() {
        compose.settleUntil { compose.services.storage.userId != null }
        showLeaderboard()
        compose.settleUntil { compose.shows("仅普通会员可查看") }
    }
}

/*
 * Tests the task hall from the app's start: paging, type filters, the entry tiles and search.
 * addSurveys copies the stub's task t2 under new ids, so that a type holds more than one page,
 * before the app loads. The list is found as the first node with a scroll-to-index action. Scrolls
 * to rows still to be paged in are retried inside settleUntil until the next page arrives. One
 * test holds the stub state's lock to keep a pull-to-refresh answer pending while a type is
 * picked.
 */
package com.ad.app.tasks

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.hallShown
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The task hall and its search from the app's start, against the stub's tasks (a tall screen keeps the cards in view). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class TaskHallTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * Unlike the other files' helpers, this does not scroll first; the tall screen keeps the
     * tapped labels in view.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** [count] more surveys on the stub, copies of t2 titled 第1期问卷 to 第[count]期问卷. */
    private fun addSurveys(count: Int) = synchronized(backend.server.state) {
        val tasks = backend.server.state.tasks
        // The toString round trip makes each copy an independent JSONObject, so changing its id
        // and title leaves t2 alone.
        for (n in 1..count) tasks["p$n"] = JSONObject(tasks.getValue("t2").toString()).put("id", "p$n").put("title", "第${n}期问卷")
    }

    @Test
    fun theHallListsPagesAndFiltersTheTasksByType() {
        // 20 more surveys on the stub: with 20 a page, the last one ("第20期问卷") is on page 2.
        addSurveys(20)
        compose.startAtHome()
        tap("任务")
        compose.settleUntil { compose.shows("新品试用反馈") && compose.shows("问卷调研") && compose.hallShown() }
        // 问卷 is the survey type filter; only surveys remain afterwards.
        tap("问卷")
        compose.settleUntil { compose.shows("问卷调研") && !compose.shows("新品试用反馈") }
        // The end of the list adds the next page of the same type.
        val list = { compose.onAllNodes(hasScrollToIndexAction()).onFirst() }
        // The scroll fails until the row exists, so it is retried until reaching the end has
        // loaded page 2.
        compose.settleUntil { runCatching { list().performScrollToNode(hasText("第20期问卷")) }.isSuccess }
    }

    @Test
    fun aTypePickedWhileAPullIsAnsweredStillPagesOn() {
        addSurveys(20)
        compose.startAtHome()
        tap("任务")
        compose.settleUntil { compose.shows("新品试用反馈") && compose.shows("问卷调研") && compose.hallShown() }
        val list = { compose.onAllNodes(hasScrollToIndexAction()).onFirst() }
        // The stub holds the pull's answer until the type is picked, so the pick overtakes the pull.
        synchronized(backend.server.state) {
            // The swipe ends past the list's bottom, which starts a pull to refresh; it happens
            // while the lock keeps the stub from answering.
            list().performTouchInput { swipeDown(endY = bottom + 600f) }
            // Picked while the pull is still pending; both requests are answered once the lock is
            // released.
            tap("问卷")
        }
        compose.settleUntil { compose.shows("问卷调研") && !compose.shows("新品试用反馈") }
        // Paging must still reach page 2 of the picked type after the late pull answer.
        compose.settleUntil { runCatching { list().performScrollToNode(hasText("第20期问卷")) }.isSuccess }
    }

    @Test
    fun theHallsEntryTilesOpenTheirPages() {
        compose.startAtHome()
        tap("任务")
        compose.settleUntil { compose.shows("新品试用反馈") && compose.hallShown() }
        // Each tile is paired with a test tag on the page it opens.
        for ((tile, page) in listOf("白拿好物" to "gift-hall", "每日签到" to "sign-in.content", "邀请好友" to "invite-screen.list", "我的礼品券" to "gift-vouchers")) {
            tap(tile)
            compose.settleUntil { compose.has(page) }
            // Back is dispatched on the UI thread and must return to the hall with its list.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.settleUntil { !compose.has(page) && compose.shows("新品试用反馈") }
        }
        // Reading is a tab of its own: the hall's tile switches to it.
        tap("阅读知识")
        // This tile switches tabs, so no back step follows.
        compose.settleUntil { compose.has("curation-directory") }
    }

    @Test
    fun thePickedTypeStaysMarkedAfterTheTabsScrollOutOfView() {
        // Twelve more surveys, so the list scrolls far enough to push the type tabs off screen.
        addSurveys(12)
        compose.startAtHome()
        tap("任务")
        compose.settleUntil { compose.shows("新品试用反馈") && compose.hallShown() }
        tap("问卷")
        compose.settleUntil { compose.shows("问卷调研") && !compose.shows("新品试用反馈") }
        val list = { compose.onAllNodes(hasScrollToIndexAction()).onFirst() }
        list().performScrollToNode(hasText("第12期问卷"))
        // Waits until the 全部 (all) tab has left the composition, not only the screen.
        compose.settleUntil { compose.onAllNodes(hasText("全部")).fetchSemanticsNodes().isEmpty() }
        list().performScrollToIndex(0)
        compose.settleUntil { compose.onAllNodes(hasText("全部")).fetchSemanticsNodes().isNotEmpty() }
        // After the tabs come back, 问卷 is still selected and 全部 is not.
        compose.onAllNodes(hasText("问卷")).onFirst().assertIsSelected()
        compose.onAllNodes(hasText("全部")).onFirst().assertIsNotSelected()
    }

    @Test
    fun theSearchFindsATaskByItsName() {
        compose.startAtHome()
        tap("任务")
        compose.settleUntil { compose.shows("新品试用反馈") && compose.hallShown() }
        compose.onAllNodes(hasContentDescription("搜索任务")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // Before any query, the search screen lists tasks, including 问卷调研.
        compose.settleUntil { compose.shows("输入任务名称") && compose.shows("问卷调研") }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("试用")
        tap("搜索")
        // The 试用 query keeps 新品试用反馈 and drops 问卷调研.
        compose.settleUntil { compose.shows("新品试用反馈") && !compose.shows("问卷调研") }
    }
}

/*
 * Robolectric tests that drive MainActivity's home tab against the stub server and check each
 * visible section against the server's data. Each test mostly starts with startAtHome, acts
 * through test tags and visible texts, and waits with settleUntil rather than fixed delays. Where
 * a test changes the server between steps, it edits backend.server.state directly while holding
 * that object's lock, then waits for the screen to catch up. The has and shows helpers search the
 * unmerged tree, so tags and texts on inner nodes count.
 */
package com.ad.app.home

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.settleUntil
import java.time.OffsetDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home tab from the app's start: its sections from the stub server, pull to refresh and banner taps. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own backend and
     * server state.
     */
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain applies its outer rules first: the backend is running and AgreedUser has applied
     * before the compose rule launches the activity. They are torn down in the reverse order.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    @Test
    fun homeShowsTheServersBannersNoticesAndSectionsAndPullToRefreshLoadsTheNewBalanceAndTasks() {
        // startAtHome waits first for a stored user id and then for the welfare block and the
        // carousel, so the checks below don't race the first load.
        compose.startAtHome()
        // One dot per banner of the server, the notices ticker, and each section of the style.
        assertTrue(compose.has("discover-carousel-dot-3") && !compose.has("discover-carousel-dot-4"))
        for (tag in listOf("section.notice", "discover-menu-card", "discover-signin-row", "discover-welfare-gifts",
                "welfare-meal", "discover-collection-tasks", "discover-collection-products")) {
            // The tag is the assertion message, so a failure names the missing section.
            assertTrue(tag, compose.has(tag))
        }
        // Before any credit, the capsule of a freshly started user reads 0.
        compose.onNodeWithTag("discover-header-value", useUnmergedTree = true).assertTextEquals("0")

        // The id is non-null here because startAtHome already waited for it.
        val user = compose.services.storage.userId!!
        // The tasks the section loaded first; after the pull it lists the task the server added since.
        compose.settleUntil { compose.shows("问卷调研") }
        val state = backend.server.state
        // The server's threads read the same state, so both changes are made under its lock and
        // are seen together.
        synchronized(state) {
            state.credit(user, 1234, "TEST", "入账", OffsetDateTime.now().toString())
            // t1 is copied through toString, so changing the id and title of t9 leaves t1
            // untouched.
            state.tasks["t9"] = JSONObject(state.tasks["t1"].toString()).put("id", "t9").put("title", "新上架的任务")
        }
        // A swipe down that ends 600 px below the carousel's bottom pulls the whole page, which
        // starts the refresh.
        compose.onNodeWithTag("discover-carousel").performTouchInput { swipeDown(endY = bottom + 600f) }
        // The credit of 1234 shows grouped as 1,234. The new title proves the task list was
        // fetched again, not only the balance.
        compose.settleUntil { compose.shows("1,234") && compose.shows("新上架的任务") }
    }

    @Test
    fun theCollectionsListTheServersTasksArticlesAndProductsAndEachRowOpensItsPage() {
        compose.startAtHome()
        // Each triple gives the discover-collection tag suffix, a row title inside that section,
        // and a text or tag that marks the opened page.
        for ((section, title, page) in listOf(Triple("tasks", "新品试用反馈", "任务详情"),
                Triple("reading", "健康小知识第1篇", "article_like"), Triple("products", "保温杯", "shop-product-gallery"))) {
            // The ancestor match limits the title to its own section, so the same title shown
            // elsewhere on home isn't tapped.
            val row = hasText(title) and hasAnyAncestor(hasTestTag("discover-collection-$section"))
            compose.settleUntil { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
            // The click action runs through semantics, so the row needs no on-screen position to
            // be touched.
            compose.onAllNodes(row).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            // The page marker may be either a text or a tag, so both are checked.
            compose.settleUntil { compose.shows(page) || compose.has(page) }
            // Back leaves the page (a task's for the task hall, an article's for the reading tab); the home tab returns home.
            compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.settleUntil { compose.has("tab-bar.home") }
            compose.onNodeWithTag("tab-bar.home").performClick()
            // The loop waits until home's section is back before it handles the next triple.
            compose.settleUntil { compose.has("discover-collection-$section") }
        }
    }

    @Test
    fun aDetailBannerOpensItsPageAndTheLinksOpenTheirRoutes() {
        compose.startAtHome()
        // This turns to the first slide (dot 0) and taps the banner bn1.
        compose.tapBanner(0, "bn1")
        compose.settleUntil { compose.shows("轮播详情") && compose.shows("每天签到、喝水打卡") }
        assertTrue(compose.shows("新人福利指南"))

        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The balance capsule being back shows that back returned to home.
        compose.settleUntil { compose.has("discover-header-balance") }
        // The capsule opens the wallet; back returns home.
        compose.onNodeWithTag("discover-header-balance").performClick()
        compose.settleUntil { compose.has("wallet-screen.summary") }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.settleUntil { compose.has("discover-menu-card") }
        // performScrollTo brings the entry into view first; the click is then sent as a semantics
        // action.
        compose.onNodeWithText("更多福利").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.has("welfare-hub") }
    }

    @Test
    fun aFailedBannerLoadLeavesTheOtherSectionsAndItsRetryLoadsThem() {
        // The banners entry is taken out of the seed and kept, so the same value can be put back
        // later.
        val banners = synchronized(backend.server.state) { backend.server.state.seed.remove("banners") }
        compose.settleUntil { compose.services.storage.userId != null }
        // The retry text next to the loaded welfare block shows that only the banner load failed.
        compose.settleUntil { compose.has("discover-welfare-community") && compose.shows("重试") }
        assertTrue(compose.has("discover-header-balance") && compose.has("discover-menu-card"))
        // With no banners, the carousel isn't shown at all, while the balance and menu above still
        // are.
        assertTrue(!compose.has("discover-carousel"))

        // Putting the banners back lets the next retry succeed.
        synchronized(backend.server.state) { backend.server.state.seed.put("banners", banners) }
        // A retry while the feed's first load still runs is dropped (one load at a time): press it
        // until the banners come.
        compose.settleUntil {
            // Retry is pressed on each pass while it is shown. onFirst picks one node if several
            // match.
            if (compose.shows("重试")) compose.onAllNodesWithText("重试").onFirst().performClick()
            compose.has("discover-carousel-dot-3")
        }
        // Once the four dots are back, no retry text is left anywhere on the screen.
        assertEquals(false, compose.shows("重试"))
    }
}

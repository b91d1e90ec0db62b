/*
 * Tests the article page against the stub's seeded articles. openArticle goes home, opens the
 * reading feed, scrolls past the first page to the wanted item and taps its title. showArticle
 * mounts ArticleScreen alone in a NavHost for an id that no list links to. The stub's state, read
 * under its lock, records reads, likes and wallet ledger entries for each user. The repository is
 * also called directly to see how the server answers a repeated claim or a missing article.
 */
package com.ad.app.reading

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.nav.ArticleScreen
import app.startup.LoadResult
import app.ui.components.AppMessageHost
import app.ui.components.LocalAppMessage
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import com.ad.app.showRoute
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The article page, opened from the app's start (home's 阅读知识 feed) against the stub's seeded articles; an unknown id, which no page links to, through the graph's route function. */
@RunWith(RobolectricTestRunner::class)
class ArticleTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private val state get() = backend.server.state
    /**
     * This throws on any access before a session has set a user id.
     */
    private val user get() = compose.services.storage.userId!!

    /** From the app's start: home's 阅读知识 feed, scrolled down to the article [id] and opened by its [title]. */
    private fun openArticle(id: String, title: String) {
        compose.startAtHome()
        tap("阅读知识")
        compose.settleUntil { compose.has("curation-directory") && compose.shows("健康小知识第1篇") }
        // 20 a page: the seeded ar1 and ar2 come with the second page, under the 20th article (ac120).
        val feed = compose.onNodeWithTag("curation-directory")
        // Scrolling to a key that is not loaded yet throws, and runCatching turns that into a
        // retry. Reaching ac120 brings in the second page, which holds the wanted id.
        compose.settleUntil { runCatching { feed.performScrollToKey("reading-list-ac120") }.isSuccess }
        compose.settleUntil { runCatching { feed.performScrollToKey("reading-list-$id") }.isSuccess }
        tap(title)
        // The like tag shows that the article page, not the list, is on screen.
        compose.settleUntil { compose.has("article_like") }
    }

    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** After the splash's guest session, the article of [id] alone. */
    private fun showArticle(id: String) {
        // Waits for the splash's session, so the screen's calls run for a user.
        compose.settleUntil { compose.services.storage.userId != null }
        compose.showRoute { container ->
            val nav = rememberNavController()
            NavHost(nav, "article/$id") {
                composable("article/{id}", listOf(navArgument("id") { type = NavType.StringType })) { entry ->
                    ArticleScreen(nav, container, entry)
                }
            }
            AppMessageHost(LocalAppMessage.current)
        }
    }

    private fun click(tag: String) {
        // useUnmergedTree finds the tag even when it sits inside a merged clickable node.
        compose.onNodeWithTag(tag, useUnmergedTree = true).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun openingAnArticleShowsItsBodyAndMarksItRead() {
        openArticle("ar1", "每天喝够八杯水")
        compose.settleUntil { compose.shows("早起一杯温水，唤醒身体。") }
        assertTrue(compose.shows("少量多次"))
        // Opening the article alone must add ar1 to this user's reads on the stub.
        assertTrue(synchronized(state) { state.readingReads.getValue(user).contains("ar1") })
    }

    @Test
    fun likeTogglesOnTheStub() {
        openArticle("ar1", "每天喝够八杯水")
        // The seeded count is 3. A like shows 4 and adds the id to the stub; a second tap goes
        // back to 3 and removes it.
        compose.settleUntil { compose.shows("点赞 3") }
        click("article_like")
        compose.settleUntil { compose.shows("已赞 4") }
        assertTrue(synchronized(state) { state.readingLikes.getValue(user).contains("ar1") })
        click("article_like")
        compose.settleUntil { compose.shows("点赞 3") }
        assertTrue(synchronized(state) { !state.readingLikes.getValue(user).contains("ar1") })
    }

    @Test
    fun theReadClaimAfterTheTimerCreditsTheWalletOnceAndARepeatIsDuplicated() {
        openArticle("ar2", "午休二十分钟")
        // 再读 appears before the claim, and the balance is read at that point, so the difference
        // counts only this claim.
        compose.settleUntil { compose.shows("再读") }
        val before = synchronized(state) { state.balance(user) }
        compose.settleUntil { compose.shows("本篇阅读奖励已领取") }
        // Exactly one READ_REWARD ledger entry for this user, and the balance rises by exactly 20.
        val credited = synchronized(state) { state.ledger.filter { it.getString("user_id") == user && it.getString("reason") == "READ_REWARD" } }
        assertEquals(1, credited.size)
        assertEquals(before + 20, synchronized(state) { state.balance(user) })
        // A second claim with the key the test builds from the user and article ids must come back
        // duplicated and not granted, and the balance must not change.
        val again = runBlocking { compose.services.bannerRepository.claimRead("ar2", "rt-$user-ar2") }
        assertTrue(again.duplicated && !again.granted)
        assertEquals(before + 20, synchronized(state) { state.balance(user) })
    }

    @Test
    fun anArticleThatDoesNotExistShowsNotFound() {
        showArticle("nope")
        compose.settleUntil { compose.shows("文章不存在或已下架") }
        val result = runBlocking { app.net.ApiCall { compose.services.bannerRepository.openReading("nope") } }
        // ApiCall turns the repository call into a LoadResult. The cast fails the test unless the
        // result is a Failure, and its error code must be 30000.
        assertEquals(30000, (result as LoadResult.Failure).error.code)
    }
}

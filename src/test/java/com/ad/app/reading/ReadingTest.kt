/*
 * Checks the reading feed: the category tabs swap the list, and scrolling past the 20th item loads
 * the next page. Liked articles are written straight into the stub's state before the mine tab
 * opens. A removed category is asked for through the repository to read the failure code.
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
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import app.net.ApiCall
import app.startup.LoadResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reading from the app's start: the feed by category and page; the liked articles listed from mine's 阅读收藏; a vanished category answers 30001. */
@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun theFeedListsFiltersByCategoryAndPages() {
        compose.startAtHome()
        tap("阅读知识")
        compose.settleUntil { compose.has("curation-directory") && compose.shows("健康小知识第1篇") }
        tap("理财入门")
        // Each switch must show the new category's first article and drop the other's, so the list
        // was replaced and not added to.
        compose.settleUntil { compose.shows("理财笔记第1篇") && !compose.shows("健康小知识第1篇") }
        tap("健康养生")
        compose.settleUntil { compose.shows("健康小知识第1篇") && !compose.shows("理财笔记第1篇") }
        // c1 has 23 articles at page_size 20: the footer under the 20th loads the second page.
        val feed = compose.onNodeWithTag("curation-directory")
        compose.settleUntil { runCatching { feed.performScrollToKey("reading-list-ac120") }.isSuccess }
        // ac123 exists only on the second page, so this retry succeeds only after the footer has
        // loaded that page.
        compose.settleUntil { runCatching { feed.performScrollToKey("reading-list-ac123") }.isSuccess }
        assertTrue(compose.shows("健康小知识第23篇"))
    }

    @Test
    fun favouritesListTheArticlesTheUserLiked() {
        compose.startAtHome()
        val state = backend.server.state
        // The like is set before the tab opens, so the favourites fetch sees it. Only ac303 is
        // liked, so 科技速览第2篇 must not appear.
        synchronized(state) { state.readingLikes[compose.services.storage.userId!!] = linkedSetOf("ac303") }
        compose.onAllNodes(hasText("我的")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.has("section.mine.profile") && compose.shows("阅读收藏") }
        tap("阅读收藏")
        compose.settleUntil { compose.shows("科技速览第3篇") }
        assertFalse(compose.shows("科技速览第2篇"))
    }

    @Test
    fun aVanishedCategoryAnswers30001() {
        compose.startAtHome()
        val state = backend.server.state
        synchronized(state) { state.readingCategories.remove("c2") }
        // The repository is called directly, not through a screen, and ApiCall wraps the call to
        // give a LoadResult.
        val result = runBlocking { ApiCall { compose.services.bannerRepository.fetchReadingPage(categoryId = "c2") } }
        assertEquals(30001, (result as LoadResult.Failure).error.code)
    }
}

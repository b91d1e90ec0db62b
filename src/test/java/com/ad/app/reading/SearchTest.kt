/*
 * Checks the reading search. search opens the feed, taps its search icon, types the keyword and
 * submits it. The first test checks the result, the history kept in sessionStore and the article
 * it opens. The second scrolls the results to bring in the next page until the end marker shows.
 */
package com.ad.app.reading

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reading search, from the app's start (the 阅读知识 feed's search icon): GET /app/reading?q=, its history, and the article it opens. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun search(keyword: String) {
        compose.startAtHome()
        tap("阅读知识")
        compose.settleUntil { compose.has("curation-directory") }
        compose.onAllNodesWithContentDescription("搜索阅读知识").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("输入关键词开始搜索") }
        compose.onNode(hasSetTextAction()).performTextReplacement(keyword)
        tap("搜索")
    }

    @Test
    fun aKeywordFindsTheArticleKeepsTheHistoryAndOpensIt() {
        search("科技速览第3")
        compose.settleUntil { compose.shows("科技速览第3篇") }
        // The typed keyword, not the result title, is stored, and it is the only recent search.
        assertEquals(listOf("科技速览第3"), compose.services.sessionStore.recentSearches())
        tap("科技速览第3篇")
        compose.settleUntil { compose.shows("这是科技前沿的第3篇文章正文。") }
    }

    @Test
    fun theResultsPageOnAsTheListReachesItsEnd() {
        search("健康养生的第")
        compose.settleUntil { compose.shows("健康小知识第1篇") }
        // The first scroll goes to the 20th key. The next page arrives after that, so the scroll
        // to ac123 is retried until the key exists.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("ac120")
        compose.settleUntil { runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey("ac123") }.isSuccess }
        // Both the 23rd item and the end marker 已经到底了 must be shown.
        compose.settleUntil { compose.shows("健康小知识第23篇") && compose.shows("已经到底了") }
    }
}

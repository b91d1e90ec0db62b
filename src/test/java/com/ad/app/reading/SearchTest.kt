package com.ad.app.reading

import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.nav.SearchScreen
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.settleUntil
import com.ad.app.showRoute
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reading search, shown through the graph's route function: GET /app/reading?q=, its history, and the article it opens. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun search(keyword: String) {
        compose.settleUntil { compose.services.storage.userId != null }
        compose.showRoute { container ->
            val nav = rememberNavController()
            NavHost(nav, "search") {
                composable("search") { SearchScreen(nav, container) }
                composable("article/{id}") { Text("article-" + it.arguments?.getString("id")) }
            }
        }
        compose.settleUntil { compose.shows("输入关键词开始搜索") }
        compose.onNode(hasSetTextAction()).performTextReplacement(keyword)
        tap("搜索")
    }

    @Test
    fun aKeywordFindsTheArticleKeepsTheHistoryAndOpensIt() {
        search("科技速览第3")
        compose.settleUntil { compose.shows("科技速览第3篇") }
        assertEquals(listOf("科技速览第3"), compose.services.sessionStore.recentSearches())
        tap("科技速览第3篇")
        compose.settleUntil { compose.shows("article-ac303") }
    }

    @Test
    fun theResultsPageOnAsTheListReachesItsEnd() {
        search("健康养生的第")
        compose.settleUntil { compose.shows("健康小知识第1篇") }
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("ac120")
        compose.settleUntil { runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey("ac123") }.isSuccess }
        compose.settleUntil { compose.shows("健康小知识第23篇") && compose.shows("已经到底了") }
    }
}

package com.ad.app.reading

import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.nav.ReadingSubscriptionsScreen
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.login.signInSeed
import com.ad.app.settleUntil
import com.ad.app.showRoute
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reading subscriptions, shown through the graph's route function over a reading page; the feed opens them. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private var opened = false

    private fun showSubscriptions() = compose.showRoute { container ->
        val nav = rememberNavController()
        NavHost(nav, "reading") {
            composable("reading") {
                Text("reading-page")
                // Opened once, as the feed does; back on this page it stays.
                LaunchedEffect(Unit) { if (!opened) nav.navigate("readingSubscriptions").also { opened = true } }
            }
            composable("readingSubscriptions") { ReadingSubscriptionsScreen(nav, container) }
            composable("wechatLogin") { Text("wechat-login-page") }
        }
    }

    @Test
    fun chosenCategoriesAreSavedOnTheServerAndThePageCloses() {
        compose.signInSeed(backend, "13900000002")
        showSubscriptions()
        compose.settleUntil { compose.shows("保存订阅") && compose.shows("理财入门") }
        tap("健康养生")
        tap("理财入门")
        compose.settleUntil { compose.onAllNodes(isSelected()).fetchSemanticsNodes().size == 2 }
        tap("保存订阅")
        compose.settleUntil { compose.shows("reading-page") }
        val saved = synchronized(backend.server.state) { backend.server.state.readingSubscriptions.getValue(compose.services.storage.userId!!) }
        assertEquals(1, saved.getInt("revision"))
        assertEquals(listOf("c1", "c2"), List(saved.getJSONArray("category_ids").length()) { saved.getJSONArray("category_ids").getString(it) })
    }

    @Test
    fun aGuestIsSentToTheWechatLogin() {
        compose.settleUntil { compose.services.storage.userId != null }
        showSubscriptions()
        compose.settleUntil { compose.shows("登录后订阅") }
        tap("登录后订阅")
        compose.settleUntil { compose.shows("wechat-login-page") }
    }
}

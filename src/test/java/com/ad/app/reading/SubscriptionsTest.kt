/*
 * Drives the app from its home screen to the reading subscriptions page and checks two outcomes
 * against the stub backend. In the first, a signed-in user picks two categories and saves them,
 * and the saved record is read back from the stub. In the second, a guest is sent to the WeChat
 * login screen instead. The rule chain makes the backend rule the outermost, then AgreedUser, then
 * the Compose activity rule, so the activity starts inside the other two and is torn down before
 * them. Every step waits with settleUntil on a visible text or tag before acting.
 */
package com.ad.app.reading

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.login.signInSeed
import com.ad.app.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reading subscriptions, from the app's start: home's 阅读知识 feed opens them by its 阅读订阅 icon. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * performScrollTo throws when the node has no scrollable ancestor, so the scroll is tried
     * inside runCatching. The click is sent either way, to the first node carrying the text.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().also { runCatching { it.performScrollTo() } }
        .performSemanticsAction(SemanticsActions.OnClick)

    /** From home: the 阅读知识 feed, then its 阅读订阅 icon. */
    private fun showSubscriptions() {
        tap("阅读知识")
        // The icon is looked up only after the feed's "curation-directory" tag appears, so the
        // lookup cannot run against a feed that is not yet composed.
        compose.settleUntil { compose.has("curation-directory") }
        compose.onAllNodesWithContentDescription("阅读订阅").onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun chosenCategoriesAreSavedOnTheServerAndThePageCloses() {
        compose.startAtHome()
        compose.signInSeed(backend, "13900000002")
        showSubscriptions()
        compose.settleUntil { compose.shows("保存订阅") && compose.shows("理财入门") }
        tap("健康养生")
        tap("理财入门")
        // Waits for exactly two selected nodes, so both taps have taken effect before saving; any
        // other selected node on the page would keep this waiting.
        compose.settleUntil { compose.onAllNodes(isSelected()).fetchSemanticsNodes().size == 2 }
        tap("保存订阅")
        // The page counts as closed once its save button is gone and the feed's directory is back.
        compose.settleUntil { compose.has("curation-directory") && !compose.shows("保存订阅") }
        // The stub state is read under its own lock, as everywhere in these tests. getValue throws
        // if nothing was stored under the user's id, and `!!` fails the test if no user id is
        // held.
        val saved = synchronized(backend.server.state) { backend.server.state.readingSubscriptions.getValue(compose.services.storage.userId!!) }
        assertEquals(1, saved.getInt("revision"))
        // The JSON array is copied into a Kotlin list, so both the ids and their order are
        // compared.
        assertEquals(listOf("c1", "c2"), List(saved.getJSONArray("category_ids").length()) { saved.getJSONArray("category_ids").getString(it) })
    }

    @Test
    fun aGuestIsSentToTheWechatLogin() {
        compose.startAtHome()
        showSubscriptions()
        compose.settleUntil { compose.shows("登录后订阅") }
        tap("登录后订阅")
        // The guest path ends once the login screen's header tag is present.
        compose.settleUntil { compose.has("wechat-login-screen.wechat-login-screen.header") }
    }
}

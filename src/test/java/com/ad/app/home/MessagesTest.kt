/*
 * Tests of the message center. Tapping banner bn2 opens it and banner bn4 opens one message, both
 * reached from home through tapBanner. The list is found by one semantics matcher, and scrollTo
 * keeps retrying performScrollToKey until an item with that key has loaded. The server's
 * notifications are read under the state's lock to check what opening one changed.
 */
package com.ad.app.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.settleUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The message center, opened from home's banner: filters, paging, and a notification read on opening. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * This matches the keyed list that scrolls vertically. onNode fails unless exactly one node
     * matches.
     */
    private val list = hasScrollToKeyAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    private fun scrollTo(key: String) = compose.settleUntil {
        // performScrollToKey throws while no item has that key yet. runCatching turns the throw
        // into false, so settleUntil retries until the item has loaded.
        runCatching { compose.onNode(list).performScrollToKey(key) }.isSuccess
    }

    @Test
    fun theListFiltersAndPagesAndOpeningANotificationMarksItRead() {
        compose.startAtHome()
        compose.tapBanner(1, "bn2")
        // The screen opens with three unread items.
        compose.settleUntil { compose.has("messages") && compose.shows("欢迎加入") && compose.shows("3 条未读") }

        compose.onNodeWithText("活动资讯").performClick()
        compose.settleUntil { !compose.shows("欢迎加入") && compose.shows("夜猫子专属福利") }
        // Under the 活动资讯 filter, this message is also left out.
        assertFalse(compose.shows("平台规则更新说明"))

        // "全部": the personal notifications and the first page of messages, then the second page.
        compose.onNodeWithText("全部").performClick()
        compose.settleUntil { compose.shows("欢迎加入") }
        scrollTo("msg01")
        // The list is scrolled down to index 23 before msg02 is looked up, so the second page gets
        // loaded.
        compose.onNode(list).performScrollToIndex(23)
        scrollTo("msg02")

        scrollTo("n-pn1")
        compose.onNodeWithTag("message-n-pn1").performClick()
        compose.settleUntil { compose.has("message-detail") && compose.shows("完成新手任务即可领取首笔奖励") }
        val user = compose.services.storage.userId!!
        // The notifications are copied to strings under the lock, so the count below reads a fixed
        // snapshot.
        val read = synchronized(backend.server.state) { backend.server.state.notifications.getValue(user).map(JSONObject::toString) }
        // Exactly one notification has read_at set: the one that was just opened.
        assertEquals(1, read.count { !JSONObject(it).isNull("read_at") })

        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Going back, the unread count has dropped by one, from 3 to 2.
        compose.settleUntil { compose.shows("2 条未读") }
    }

    @Test
    fun aMessageBannerOpensTheMessage() {
        compose.startAtHome()
        // The slide at index 3 (bn4) opens a single message rather than the list.
        compose.tapBanner(3, "bn4")
        compose.settleUntil { compose.has("message-detail") && compose.shows("平台规则更新说明") }
    }
}

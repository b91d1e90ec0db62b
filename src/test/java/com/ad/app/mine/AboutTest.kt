package com.ad.app.mine

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The about page and the support contacts, from the app's start: the mine tab's 关于我们 and its support card's 联系方式. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /** Taps the first node showing [text], scrolled into view where it sits in a scrolled list. */
    private fun click(text: String) = compose.onAllNodes(hasText(text)).onFirst().also { runCatching { it.performScrollTo() } }
        .performSemanticsAction(SemanticsActions.OnClick)

    /** From the app's start, the mine tab once it shows [entry]; then taps it. */
    private fun openFromMine(entry: String) {
        compose.startAtHome()
        click("我的")
        compose.settleUntil { compose.shows(entry) }
        click(entry)
    }

    @Test
    fun aboutShowsTheServersTextAndOpensFeedback() {
        openFromMine("关于我们")
        val body = synchronized(backend.server.state) { backend.server.state.seed.getJSONObject("about").getString("body") }
        compose.settleUntil { compose.shows(body) }
        assertTrue(compose.shows("观看应用介绍"))
        click("联系与反馈")
        compose.settleUntil { compose.shows("我的反馈") && !compose.shows(body) }
    }

    @Test
    fun supportContactsListTheDirectorysContactsAndDialThePhone() {
        openFromMine("联系方式")
        compose.settleUntil { compose.shows("客服电话") }
        assertTrue(compose.shows("官方客服") && compose.shows("企业微信在线客服") && compose.shows("adapp_kefu") && compose.shows("400-800-1234"))
        // QQ groups are listed elsewhere, not on this page.
        assertFalse(compose.shows("交流群"))
        click("客服电话")
        val dial = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-800-1234", dial.dataString)
        click("微信客服")
        compose.settleUntil { compose.shows("已复制") }
    }
}

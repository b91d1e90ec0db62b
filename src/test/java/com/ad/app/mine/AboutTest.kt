package com.ad.app.mine

import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.nav.AboutScreen
import app.nav.SupportContactsScreen
import app.ui.components.AppMessageHost
import app.ui.components.LocalAppMessage
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.settleUntil
import com.ad.app.showRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The about page and the support contacts, shown through the graph's route functions. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun aboutShowsTheServersTextAndOpensFeedback() {
        compose.settleUntil { compose.services.storage.userId != null }
        compose.showRoute { container ->
            val nav = rememberNavController()
            NavHost(nav, "about") {
                composable("about") { AboutScreen(container, nav) }
                composable("feedback") { Text("feedback-page") }
            }
        }
        val body = synchronized(backend.server.state) { backend.server.state.seed.getJSONObject("about").getString("body") }
        compose.settleUntil { compose.shows(body) }
        assertTrue(compose.shows("观看应用介绍"))
        click("联系与反馈")
        compose.settleUntil { compose.shows("feedback-page") }
    }

    @Test
    fun supportContactsListTheDirectorysContactsAndDialThePhone() {
        compose.settleUntil { compose.services.storage.userId != null }
        compose.showRoute { container ->
            val nav = rememberNavController()
            NavHost(nav, "start") {
                composable("start") { LaunchedEffect(Unit) { nav.navigate("supportContacts/official") } }
                composable("supportContacts/{source}", listOf(navArgument("source") { type = NavType.StringType })) {
                    SupportContactsScreen(nav, container, it)
                }
            }
            AppMessageHost(LocalAppMessage.current)
        }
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

package com.ad.app.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.startup.AppServices
import app.startup.LoadResult
import app.ui.components.AppMessageHost
import app.ui.components.LocalAppMessage
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import com.ad.app.showRoute
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/** Once the app's guest is in, signs [phone] in (a seed account, or a new one) with the SMS code the stub issued. */
internal fun AndroidComposeTestRule<*, MainActivity>.signInSeed(backend: StubBackend, phone: String) {
    settleUntil { services.storage.userId != null }
    runBlocking {
        assertTrue(services.sessionService.requestSmsCode(phone) is LoadResult.Success)
        val code = synchronized(backend.server.state) { backend.server.state.smsCodes.getValue(phone) }
        assertTrue(services.sessionService.loginByPhoneCode(phone, code) is LoadResult.Success)
        // As the app's logins do: the profile marks the session as no longer a guest's.
        assertTrue(services.sessionService.syncProfile() is LoadResult.Success)
    }
}

/** Once signed in from the app's start, and home is back: the mine tab's profile card opens the profile editor, then its [entry] if given. */
internal fun AndroidComposeTestRule<*, MainActivity>.openProfileEdit(entry: String? = null) {
    startAtHome()
    onAllNodes(hasText("我的")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    val card = hasTestTag("mine-screen.mine-profile-card.card") and hasClickAction()
    settleUntil { onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
    onNode(card).performSemanticsAction(SemanticsActions.OnClick)
    settleUntil { shows("编辑资料") && shows("实名认证") }
    entry?.let { onAllNodes(hasText(it)).onFirst().also { node -> runCatching { node.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick) }
}

/** Shows the graph's [route] alone in a NavHost, with the message host that shows its toasts. */
internal fun AndroidComposeTestRule<*, MainActivity>.showGraphRoute(
    route: String,
    screen: @Composable androidx.compose.animation.AnimatedContentScope.(NavHostController, AppServices) -> Unit,
) = showRoute { container ->
    val nav = rememberNavController()
    NavHost(nav, route) { composable(route) { screen(nav, container) } }
    AppMessageHost(LocalAppMessage.current)
}

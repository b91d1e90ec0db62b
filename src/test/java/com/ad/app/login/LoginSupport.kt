package com.ad.app.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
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

/** Shows the graph's [route] alone in a NavHost, with the message host that shows its toasts. */
internal fun AndroidComposeTestRule<*, MainActivity>.showGraphRoute(
    route: String,
    screen: @Composable androidx.compose.animation.AnimatedContentScope.(NavHostController, AppServices) -> Unit,
) = showRoute { container ->
    val nav = rememberNavController()
    NavHost(nav, route) { composable(route) { screen(nav, container) } }
    AppMessageHost(LocalAppMessage.current)
}

package com.ad.app

import android.view.View
import android.view.WindowManagerGlobal
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import app.startup.AppServices
import app.theme.ThemeProvider
import app.ui.LocalAppTheme
import app.ui.LocalBrandStyle
import app.ui.LocalTokens
import app.ui.components.LocalAppMessage
import app.ui.components.NotifyState

/** Shows one route's screen of the app's graph, under the providers MainActivity and AppNav give it. */
fun AndroidComposeTestRule<*, MainActivity>.showRoute(content: @Composable (AppServices) -> Unit) {
    val container = (activity.application as AdApp).container
    runOnUiThread {
        activity.setContent {
            ThemeProvider(false, container.remoteConfig.style) {
                CompositionLocalProvider(
                    LocalAppTheme provides container,
                    LocalTokens provides container.tokenSource,
                    LocalBrandStyle provides container.remoteConfig.style,
                    LocalAppMessage provides remember { NotifyState() },
                ) { content(container) }
            }
        }
    }
}

/** A plain view with this description in any window on screen, e.g. the ad SDK's close button. */
fun viewDescribed(description: String): View? =
    WindowManagerGlobal.getInstance().windowViews.firstNotNullOfOrNull { root ->
        ArrayList<View>().also { root.findViewsWithText(it, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()
    }

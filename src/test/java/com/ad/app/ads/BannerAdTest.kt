/*
 * Renders TabBannerAd alone, under the theme and a "home" ad config, with a consented guest's
 * container. The test waits first for the banner's close control to be on screen, then for the
 * stub server to log a shown event for slot banner_tab.
 */
package com.ad.app.ads

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.theme.ThemeProvider
import app.ui.LocalAppTheme
import app.ui.components.BannerConfig
import app.ui.components.LocalAdConfig
import app.ui.components.TabBannerAd
import com.ad.app.StubBackend
import com.ad.app.settleUntil
import com.ad.app.viewDescribed
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A tab page's banner: the config's banner slot loads through the ad SDK into the page's frame, and
 * the server records it as shown. Native graphics, as on a device, marks the window visible.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BannerAdTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The server starts first, because the app's base URL points at it. The host activity is then
     * declared, before the compose rule launches it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(HostActivity()).around(compose)

    @Test
    fun homeTabShowsTheBanner() {
        // Signs in and fetches the configs before composing, so the banner's slot is already
        // known.
        val container = runBlocking { consentedServices() }
        container.rewardProcessor.setPresentation("home", "home-1", true)

        compose.setContent {
            ThemeProvider(isDark = false, style = null) {
                CompositionLocalProvider(LocalAppTheme provides container, LocalAdConfig provides BannerConfig("home", "home-1")) {
                    TabBannerAd()
                }
            }
        }

        compose.settleUntil { viewDescribed("关闭广告")?.isShown == true }
        compose.settleUntil {
            // The server state is read under its own lock, since the server's threads append to
            // it.
            synchronized(backend.server.state) {
                backend.server.state.adEvents.any { it.optString("kind") == "shown" && it.optString("slot_code") == "banner_tab" }
            }
        }
    }
}

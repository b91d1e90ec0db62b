/*
 * Puts one content item in an AdLazyColumn on the "home" ad config. The test then waits for the
 * native ad's text to show in the window, and for the stub server to hold an impression receipt.
 * Finally it checks that exactly one shown event came from slot native_feed, and that the
 * impression refers to that show.
 */
package com.ad.app.ads

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import app.theme.ThemeProvider
import app.ui.LocalAppTheme
import app.ui.components.AdLazyColumn
import app.ui.components.BannerConfig
import app.ui.components.LocalAdConfig
import com.ad.app.StubBackend
import com.ad.app.settleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * A page list with a native slot of the stub's ad config: the app draws the stand-in SDK's native
 * material itself (NativeAdView), and its exposure reaches the stub server as a shown event and an
 * impression. Native graphics, as on a device, marks the window visible, which the exposure needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeAdTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(HostActivity()).around(compose)

    /**
     * Searches the view tree depth-first and returns the first TextView whose whole text equals
     * the given text, or null. Partial matches are not taken.
     */
    private fun View.findText(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    @Test
    fun nativeSlotShowsTheAdAndTheServerRecordsItsImpression() {
        val container = runBlocking { consentedServices() }
        container.rewardProcessor.setPresentation("home", "home-1", true)

        compose.setContent {
            ThemeProvider(isDark = false, style = null) {
                CompositionLocalProvider(LocalAppTheme provides container, LocalAdConfig provides BannerConfig("home", "home-1")) {
                    AdLazyColumn { item { Text("首页内容") } }
                }
            }
        }

        // The ad is drawn as plain Android views, not as Compose nodes, so it is found in the
        // decor view rather than through the semantics tree.
        compose.settleUntil { compose.activity.window.decorView.findText("广告 1")?.isShown == true }
        compose.settleUntil {
            // Impression receipts are keyed with an "impression:" prefix, so any such key means an
            // impression arrived.
            synchronized(backend.server.state) { backend.server.state.adReceipts.keys.any { it.startsWith("impression:") } }
        }
        synchronized(backend.server.state) {
            // single fails if the native play sent no shown event or more than one.
            val shown = backend.server.state.adEvents.single { it.optString("kind") == "shown" }
            assertEquals("native_feed", shown.getString("slot_code"))
            val impression = backend.server.state.adReceipts.values.single { it.getString("kind") == "impression" }
            // The impression's event_id equals the shown event's request_id, which ties the
            // receipt to this show.
            assertEquals(shown.getString("request_id"), impression.getString("event_id"))
        }
    }
}

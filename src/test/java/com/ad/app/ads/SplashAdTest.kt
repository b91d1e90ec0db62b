/*
 * Starts MainActivity for a user who agreed and saw the intro. The test waits for the splash's
 * skip control to appear and then to go away, then waits for an ad event naming splash_launch, and
 * finally checks that the server issued a token.
 */
package com.ad.app.ads

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.settleUntil
import com.ad.app.viewDescribed
import com.windmill.sdk.WindMillAd
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The splash ad: a returning user's launch shows the config's splash slot through the ad SDK. */
@RunWith(RobolectricTestRunner::class)
class SplashAdTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser(introSeen = true)).around(compose)

    @Test
    fun launchShowsTheSplashAd() {
        // A 1.5 s play keeps the skip control up long enough for the first wait to see it.
        WindMillAd.playMillis = 1_500
        compose.settleUntil { viewDescribed("跳过广告") != null }
        compose.settleUntil { viewDescribed("跳过广告") == null }
        compose.settleUntil {
            synchronized(backend.server.state) {
                // The slot is matched anywhere in the event's JSON text, not in one fixed field.
                backend.server.state.adEvents.any { it.toString().contains("splash_launch") }
            }
        }
        assertTrue(backend.server.state.tokens.isNotEmpty())
    }
}

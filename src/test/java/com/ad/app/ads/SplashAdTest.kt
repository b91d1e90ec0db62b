package com.ad.app.ads

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.ad.app.AdApp
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.settleUntil
import com.ad.app.viewDescribed
import com.windmill.sdk.WindMillAd
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The splash ad: a returning user's launch shows the config's splash slot through the ad SDK. */
@RunWith(RobolectricTestRunner::class)
class SplashAdTest {
    private val backend = StubBackend()
    private val returningUser = object : ExternalResource() {
        override fun before() {
            WindMillAd.playMillis = 1_500
            val storage = ApplicationProvider.getApplicationContext<AdApp>().container.storage
            storage.saveAgreementConsents(mapOf("privacy_policy" to "privacy_policy-1", "user_agreement" to "user_agreement-1"))
            storage.isSplashShownToday()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(returningUser).around(compose)

    @Test
    fun launchShowsTheSplashAd() {
        compose.settleUntil { viewDescribed("跳过广告") != null }
        compose.settleUntil { viewDescribed("跳过广告") == null }
        compose.settleUntil {
            synchronized(backend.server.state) {
                backend.server.state.adEvents.any { it.toString().contains("splash_launch") }
            }
        }
        assertTrue(backend.server.state.tokens.isNotEmpty())
    }
}

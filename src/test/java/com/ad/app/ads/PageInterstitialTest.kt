/*
 * Hosts a NavHost that starts on "shop", next to PageAdNavigation. PageAdNavigation is given the
 * current back-stack entry, so the page is seen as entered. The test waits until the ad SDK's
 * close control appears, then checks that the server logged exactly one display decision, for page
 * "shop", and that it was allowed.
 */
package com.ad.app.ads

import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.nav.PageAdNavigation
import com.ad.app.StubBackend
import com.ad.app.settleUntil
import com.ad.app.viewDescribed
import com.windmill.sdk.WindMillAd
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A page that the ad config names for interstitials: entering it asks the server for a display
 * decision, and the allowed interstitial shows through the ad SDK.
 */
@RunWith(RobolectricTestRunner::class)
class PageInterstitialTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(HostActivity()).around(compose)

    @Test
    fun enteringTheShopPageShowsItsInterstitial() {
        // Shortens each ad play to 300 ms for this test.
        WindMillAd.playMillis = 300
        val container = runBlocking { consentedServices() }
        compose.setContent {
            val navController = rememberNavController()
            NavHost(navController, "shop") { composable("shop") { Text("商城") } }
            // currentBackStackEntryAsState recomposes this call whenever the entry changes, which
            // is how a page entry reaches it.
            PageAdNavigation(container, navController.currentBackStackEntryAsState().value, true)
        }

        compose.settleUntil { viewDescribed("关闭广告") != null }
        synchronized(backend.server.state) {
            // single also checks that entering the page asked for exactly one decision.
            val decision = backend.server.state.displayDecisions.values.single()
            assertEquals("shop", decision.getString("page"))
            assertTrue(decision.getBoolean("allowed"))
        }
    }
}

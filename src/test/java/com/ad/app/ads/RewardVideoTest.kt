package com.ad.app.ads

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import app.nav.RewardVideoScreen
import app.reward.RewardBoxController
import com.ad.app.AdApp
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.settleUntil
import com.ad.app.showRoute
import com.ad.app.viewDescribed
import com.windmill.sdk.WindMillAd
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reward video page: playing the video credits the wallet on the server and shows the amount. */
@RunWith(RobolectricTestRunner::class)
class RewardVideoTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    @Test
    fun playingTheVideoCreditsTheWalletAndShowsTheAmount() {
        WindMillAd.playMillis = 300
        val services = (compose.activity.application as AdApp).container
        compose.settleUntil { services.storage.userId != null }
        compose.showRoute { container ->
            // The main thread's dispatcher, as in the app: a test composition's own scope resumes
            // on whichever thread wakes it.
            val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
            val controller = remember { RewardBoxController(container, scope, {}) }
            RewardVideoScreen(controller, rememberNavController(), container, remember { mutableStateOf(null) })
        }
        compose.settleUntil { runCatching { compose.onNodeWithTag("reward-video.open").assertIsEnabled() }.isSuccess }

        compose.onNodeWithTag("reward-video.open").performClick()
        compose.settleUntil { viewDescribed("关闭广告") != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WindMillAd.playMillis))
        compose.waitForIdle()
        viewDescribed("关闭广告")!!.performClick()

        compose.settleUntil { compose.onAllNodesWithText("+50 金币").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(50, synchronized(backend.server.state) { backend.server.state.balance(services.storage.userId!!) })
    }
}

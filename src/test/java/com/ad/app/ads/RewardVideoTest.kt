/*
 * Starts the app at home as a user who agreed to the documents, opens the welfare tab's reward box
 * and plays its video. It closes the ad once the play time has run, then waits for +50 coins on
 * screen and checks a balance of 50 on the server.
 */
package com.ad.app.ads

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.appComposeRule
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import com.ad.app.viewDescribed
import com.windmill.sdk.WindMillAd
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The reward video page, reached from the welfare tab: playing the video credits the wallet on the
 * server and shows the amount (appComposeRule: the app's reward box resumes on the main thread).
 */
@RunWith(RobolectricTestRunner::class)
class RewardVideoTest {
    private val backend = StubBackend()
    private val compose = appComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    @Test
    fun playingTheVideoCreditsTheWalletAndShowsTheAmount() {
        WindMillAd.playMillis = 300
        compose.startAtHome()
        compose.onNodeWithTag("tab-bar.welfare").performClick()
        compose.settleUntil { compose.shows("激励盲盒") }
        // The first node with the text is clicked through its semantics action, since the text can
        // match more than one node.
        compose.onAllNodes(hasText("激励盲盒")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The open control can only be used once it is enabled. runCatching turns the failing
        // assertion into a retry.
        compose.settleUntil { runCatching { compose.onNodeWithTag("reward-video.open").assertIsEnabled() }.isSuccess }

        compose.onNodeWithTag("reward-video.open").performClick()
        compose.settleUntil { viewDescribed("关闭广告") != null }
        // Moves the main looper's clock past the 300 ms play, so the SDK ends the play before the
        // close control is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WindMillAd.playMillis))
        compose.waitForIdle()
        // The close control is an Android view with that content description, so it is clicked
        // directly.
        viewDescribed("关闭广告")!!.performClick()

        compose.settleUntil { compose.onAllNodesWithText("+50 金币").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(50, synchronized(backend.server.state) { backend.server.state.balance(compose.services.storage.userId!!) })
    }
}

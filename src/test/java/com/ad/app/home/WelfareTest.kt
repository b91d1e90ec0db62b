/*
 * Tests of the welfare block on home and of the welfare tab. A meal claim opens an interstitial in
 * its own window, found by interstitialClose through Robolectric's WindowManagerGlobal; the test
 * lets the ad's play time pass, closes it, and checks that exactly one WELFARE_ credit reached the
 * server ledger. A claim repeated through a separate WelfareViewModel must credit nothing and
 * record no new display decision. The other tests book tomorrow's reservation and open the welfare
 * tab's entries.
 */
package com.ad.app.home

import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import app.discover.WelfareViewModel
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.settleUntil
import com.windmill.sdk.WindMillAd
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Welfare on the home tab and on its own tab: claims with their interstitial, reservations, entries. */
@RunWith(RobolectricTestRunner::class)
class WelfareTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * The first window root is skipped and the other roots are searched for a view whose content
     * description is 关闭广告. The result is null until the ad's window has one.
     */
    private fun interstitialClose(): View? = WindowManagerGlobal.getInstance().windowViews.drop(1).firstNotNullOfOrNull { root ->
        ArrayList<View>().also { root.findViewsWithText(it, "关闭广告", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()
    }

    /**
     * This returns the ledger entries for the user whose reason starts with WELFARE_, read under
     * the state's lock.
     */
    private fun welfareCredits(user: String): List<JSONObject> = synchronized(backend.server.state) {
        backend.server.state.ledger.filter { it.getString("user_id") == user && it.getString("reason").startsWith("WELFARE_") }
    }

    @Test
    fun aMealClaimPlaysItsInterstitialAndCreditsTheWalletOnceAndIsNotClaimedAgain() {
        // The ad's play time is set to 300 ms. The looper is idled for the same time further down.
        WindMillAd.playMillis = 300
        compose.startAtHome()
        val claimButton = compose.onNode(hasText("立即领取") and hasAnyAncestor(hasTestTag("welfare-meal")))
        claimButton.performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The interstitial is the dialog window above the activity's (whose tab banner has a close too).
        compose.settleUntil { WindowManagerGlobal.getInstance().windowViews.size > 1 && interstitialClose() != null }
        // Idling the main looper for the play time lets the ad finish before its close is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WindMillAd.playMillis))
        compose.waitForIdle()
        interstitialClose()!!.performClick()
        compose.settleUntil { compose.shows("小收获，已到账") }
        val user = compose.services.storage.userId!!
        // single() fails unless the claim credited exactly one welfare entry.
        val credit = welfareCredits(user).single()
        // With no other credits, the server balance equals that one amount.
        assertEquals(credit.getInt("amount"), synchronized(backend.server.state) { backend.server.state.balance(user) })
        compose.onNodeWithText("收下这份快乐").performClick()

        // The same slot claimed again answers its credited claim: no second ad, nothing credited.
        val claim = synchronized(backend.server.state) { backend.server.state.welfareClaims.values.single() }
        // The number of display decisions is taken before the repeat claim, to compare after.
        val decisions = synchronized(backend.server.state) { backend.server.state.displayDecisions.size }
        // A separate view model on the app's services makes the repeat claim directly, without the
        // UI or its ad.
        val viewModel = WelfareViewModel(compose.services)
        // The claim needs a loaded summary, so the test waits for it first.
        compose.settleUntil { viewModel.uiState.summary != null }
        // The repeat uses the target_id of the claim the server already holds.
        viewModel.claim("meal", claim.getString("target_id"))
        compose.settleUntil { viewModel.uiState.successClaim?.status == "CREDITED" && !viewModel.uiState.isSubmitting }
        // Still one welfare credit: the repeat added nothing.
        assertEquals(1, welfareCredits(user).size)
        // An unchanged count of display decisions means no second ad was asked for.
        assertEquals(decisions, synchronized(backend.server.state) { backend.server.state.displayDecisions.size })
    }

    @Test
    fun reservingTomorrowBooksItOnTheServerAndTheCardShowsIt() {
        compose.startAtHome()
        compose.onNodeWithTag("welfare-reserve").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("已预约 · 明日领取") }
        // single() proves that exactly one reservation was stored, and its owner is the current
        // user.
        val reservation = synchronized(backend.server.state) { backend.server.state.welfareReservations.values.single() }
        assertEquals(compose.services.storage.userId, reservation.getString("owner"))
    }

    @Test
    fun theWelfareTabListsItsEntriesAndOpensTheRewardVideo() {
        compose.startAtHome()
        compose.onNodeWithTag("tab-bar.welfare").performClick()
        compose.settleUntil { compose.has("welfare-top-entries") && compose.has("discover-welfare-community") }
        // Each entry name is its own assertion message.
        for (entry in listOf("每日签到", "白拿好物", "激励盲盒", "邀请好友")) assertTrue(entry, compose.shows(entry))
        compose.onNodeWithText("激励盲盒").performClick()
        compose.settleUntil { compose.has("reward-video.open") }
    }
}

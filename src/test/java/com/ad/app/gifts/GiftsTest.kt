/*
 * Covers the gift hall reached from the welfare tab, a check-in that plays an interstitial ad, and
 * the vouchers a completed activity issues. The UI tests find the ad in the second and later
 * window roots, advance the main looper by WindMillAd.playMillis, then press its close view. They
 * then read the stub's participation, voucher and activity records under the state's lock. The
 * last test calls gameService and rewardProcessor directly to check the server's rules: a check-in
 * needs an ad that was both allowed and shown, there is one check-in a day, a missed day resets
 * the streak, and a failed issue is retried.
 */
package com.ad.app.gifts

import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import app.model.GiftParticipation
import app.net.ApiException
import app.startup.LoadResult
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import com.windmill.sdk.WindMillAd
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import androidx.compose.ui.test.isEnabled
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.VoucherRoutes

/** The gift hall, an activity's daily check-in through the interstitial, the vouchers it issues, and their rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class GiftsTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * Computed in UTC+8 so it lines up with the check-in date strings the tests write and compare.
     */
    private val today = LocalDate.now(ZoneOffset.ofHours(8))
    private val state get() = backend.server.state

    /**
     * Matches text by substring and scrolls the node into view before firing its OnClick.
     */
    private fun tap(text: String) =
        compose.onAllNodes(hasText(text, substring = true)).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * drop(1) skips the first window root, the activity's own, and searches the rest for a view
     * whose content description contains 关闭广告.
     */
    private fun interstitialClose(): View? = WindowManagerGlobal.getInstance().windowViews.drop(1).firstNotNullOfOrNull { root ->
        ArrayList<View>().also { root.findViewsWithText(it, "关闭广告", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()
    }

    /** From the app's start: the welfare tab, its gift hall, then the activity 牙刷套装 (ga1). */
    private fun openActivity() {
        compose.startAtHome()
        compose.onNodeWithTag("tab-bar.welfare").performClick()
        compose.settleUntil { compose.shows("白拿好物") }
        tap("白拿好物")
        compose.settleUntil { compose.shows("牙刷套装") && compose.shows("保温杯") }
    }

    /** Opens the activity from the hall and starts it. */
    private fun startTheActivity() {
        openActivity()
        tap("牙刷套装")
        compose.settleUntil { compose.shows("开始我的打卡") }
        tap("开始我的打卡")
        compose.settleUntil { compose.shows("完成今日打卡") }
    }

    private fun participation(): JSONObject = synchronized(state) { state.giftParticipations.values.single() }

    /** Taps the check-in, lets the interstitial play and closes it. */
    private fun checkInThroughTheAd() {
        // The check-in button is tapped only once it is enabled.
        compose.settleUntil { compose.onAllNodes(hasText("完成今日打卡") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("完成今日打卡")
        // The interstitial opens its own window, so there must be more than one root and a close
        // view.
        compose.settleUntil { WindowManagerGlobal.getInstance().windowViews.size > 1 && interstitialClose() != null }
        // Advances the main looper's clock by the ad's play time so playback finishes before the
        // close is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WindMillAd.playMillis))
        compose.waitForIdle()
        interstitialClose()!!.performClick()
    }

    @Test
    fun theHallFromTheWelfareTabListsTheActivitiesAndOpensOne() {
        openActivity()
        // The hall lists the activities' targets.
        assertTrue(compose.shows("连续 3 天") && compose.shows("连续 7 天"))
        tap("牙刷套装")
        compose.settleUntil { compose.shows("开始我的打卡") }
        // A new activity shows no progress yet.
        assertTrue(compose.shows("0 / 3 天"))
    }

    @Test
    fun startingAnActivityAndCheckingInThroughTheAdGrowsTheStreak() {
        // A static setting, lowered before the ad plays so idleFor waits only this long.
        WindMillAd.playMillis = 300
        startTheActivity()
        checkInThroughTheAd()
        compose.settleUntil { compose.shows("今日打卡已完成") }
        assertTrue(compose.shows("1 / 3 天"))
        // Exactly one check date was recorded, today's.
        assertEquals(JSONArray().put(today.toString()).toString(), participation().getJSONArray("check_dates").toString())
    }

    @Test
    fun reachingTheTargetIssuesAVoucherThatTheListShows() {
        WindMillAd.playMillis = 300
        startTheActivity()
        synchronized(state) {
            // Two consecutive earlier days, so today's check-in is the third and meets the 3-day
            // target.
            participation().put("check_dates", JSONArray().put(today.minusDays(2).toString()).put(today.minusDays(1).toString()))
        }
        checkInThroughTheAd()
        compose.settleUntil { compose.shows("查看礼品券") }
        // Meeting the target marks the round REWARDED.
        assertEquals("REWARDED", participation().getString("status"))
        compose.onAllNodes(hasText("我的兑换券")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("连续 3 天领牙刷") && compose.shows("去兑换") }
        val voucher = synchronized(state) { state.vouchers.values.single() }
        assertEquals("sp3", voucher.getString("product_id"))
        // The participation points at the voucher it issued, which is for product sp3.
        assertEquals(participation().getString("voucher_id"), voucher.getString("id"))
    }

    @Test
    fun aVouchersDetailOpensItsProductWithTheVoucherPreset() {
        compose.startAtHome()
        synchronized(state) {
            // Issues a voucher straight into the stub for the app's user, so no activity is needed
            // to get one.
            VoucherRoutes.issue(state, compose.services.storage.userId!!, "sp3", "牙刷券", 3000, "ACTIVITY", null, System.currentTimeMillis(), 7)
        }
        // The mine tab's vouchers entry, a voucher's detail, then the product page it opens.
        compose.onAllNodes(hasText("我的")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("兑换券") }
        tap("兑换券")
        compose.settleUntil { compose.shows("牙刷券") }
        tap("去兑换")
        // Waits until the list's tag is gone and the detail's tag is present, so the second 去兑换
        // taps the detail's button.
        compose.settleUntil { !compose.has("gift-vouchers") && compose.has("gift-voucher") && compose.shows("去兑换") }
        tap("去兑换")
        compose.settleUntil { compose.shows("四支装") && compose.shows("选择兑换方式") }
        // The checkout opens with the voucher chosen: one voucher to pay, not the product's price.
        compose.onAllNodes(hasText("选择兑换方式") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The checkout shows one voucher as the payment.
        compose.settleUntil { compose.shows("商品兑换券 × 1") }
    }

    @Test
    fun aCheckInNeedsTheShownAdOnceADayAMissedDayResetsAndAFailedIssueIsRetried() {
        compose.settleUntil { compose.services.storage.userId != null }
        val user = compose.services.storage.userId!!
        val gifts = compose.services.gameService
        // Joins ga1 directly; the participation id names the ad placement and keys every check-in.
        val joined = runBlocking { gifts.joinActivity("ga1") } as LoadResult.Success<GiftParticipation>
        val id = joined.value.id
        // Requests a display decision for the gift placement; when shown is true, it also records
        // a shown event under that request id, as the ad SDK would report it.
        fun decide(decisionId: String, shown: Boolean) {
            val decision = runBlocking { compose.services.rewardProcessor.requestDisplayDecision("gift_$id", id, decisionId) }
            assertTrue((decision as LoadResult.Success).value.allowed)
            if (shown) synchronized(state) {
                state.adEvents.add(JSONObject().put("owner_user_id", user).put("kind", "shown").put("request_id", decisionId))
            }
        }
        // Unwraps a failure's HTTP status; any other result fails the cast.
        fun status(result: LoadResult<*>) = ((result as LoadResult.Failure).error as ApiException).status
        // Without an ad, and with an allowed ad never shown, the day is not checked in.
        assertEquals(400, status(runBlocking { gifts.checkIn(id, "display-none") }))
        decide("display-unshown", shown = false)
        assertEquals(400, status(runBlocking { gifts.checkIn(id, "display-unshown") }))
        decide("display-1", shown = true)
        assertTrue(runBlocking { gifts.checkIn(id, "display-1") } is LoadResult.Success)
        // A second check-in the same day is refused, even with another shown ad.
        decide("display-2", shown = true)
        // 409, not 400: the day is already checked in, whatever ad comes with the request.
        assertEquals(409, status(runBlocking { gifts.checkIn(id, "display-2") }))
        // A day missed since the last check-in starts the streak over.
        synchronized(state) { participation().put("check_dates", JSONArray().put(today.minusDays(3).toString())) }
        val progress = runBlocking { gifts.fetchGiftState() } as LoadResult.Success
        // With a day missed, the streak reported back is 0.
        assertEquals(0, progress.value.current!!.streak)
        // The last day with no voucher stock leaves the round READY with its error, until a retry issues it.
        synchronized(state) {
            participation().put("check_dates", JSONArray().put(today.minusDays(2).toString()).put(today.minusDays(1).toString()))
            // Two earlier consecutive days make today's check-in the last one, and a stock of 0
            // makes the issue fail.
            state.giftActivities.getValue("ga1").put("voucher_stock", 0)
        }
        decide("display-3", shown = true)
        val ready = (runBlocking { gifts.checkIn(id, "display-3") } as LoadResult.Success).value.participation
        // The check-in itself succeeds; the round stays READY and carries the issue error.
        assertEquals("READY", ready.status)
        assertNotNull(ready.issuanceError)
        assertTrue(synchronized(state) { state.vouchers.isEmpty() })
        // Restoring stock to 1 lets the retry issue the voucher.
        synchronized(state) { state.giftActivities.getValue("ga1").put("voucher_stock", 1) }
        val rewarded = (runBlocking { gifts.retryIssue(id) } as LoadResult.Success).value
        assertEquals("REWARDED", rewarded.status)
        assertNull(rewarded.issuanceError)
        // The retried round's voucher id matches the single voucher now stored.
        assertEquals(rewarded.voucherId, synchronized(state) { state.vouchers.values.single().getString("id") })
    }
}

/*
 * Tests the daily sign-in reached from the home tab's sign-in block. A first sign-in credits 10
 * coins and marks today on the calendar, and a second one the same day adds no credit. A missed
 * day can be made up through an interstitial ad, while a make-up without a shown ad is refused.
 * Dates are taken at an offset of eight hours, and label turns a date into the month-and-day text
 * that the calendar's content descriptions start with. Credits are counted from the stub's ledger
 * entries with reason "SIGN_IN_REWARD" for the user.
 */
package com.ad.app.signin

import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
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
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The daily sign-in from the home tab's sign-in block: signing in, the calendar, the make-up through an ad, and their rules. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private val today = LocalDate.now(ZoneOffset.ofHours(8))
    private val yesterday = today.minusDays(1)

    /**
     * For example, March 5 becomes "3月5日", with no zero padding.
     */
    private fun label(date: LocalDate) = "${date.monthValue}月${date.dayOfMonth}日"

    private fun signInCredits(user: String): List<JSONObject> = synchronized(backend.server.state) {
        backend.server.state.ledger.filter { it.getString("user_id") == user && it.getString("reason") == "SIGN_IN_REWARD" }
    }

    private fun tap(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        compose.onAllNodes(matcher).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** From the app's start to the sign-in page through the home tab's sign-in block; [joinedDaysAgo] backdates the account. */
    private fun openSignIn(joinedDaysAgo: Long = 0): String {
        compose.startAtHome()
        val user = compose.services.storage.userId!!
        synchronized(backend.server.state) {
            // The account's created_at is moved back by [joinedDaysAgo] days; the make-up tests
            // pass 10, so yesterday falls after the account was created.
            backend.server.state.users.getValue(user).put("created_at", OffsetDateTime.now().minusDays(joinedDaysAgo).toString())
        }
        // The block's row shows once the sign-in status has loaded; until then a skeleton stands there.
        compose.settleUntil { compose.has("discover-signin-row") }
        tap(hasTestTag("discover-signin-row"))
        compose.settleUntil { compose.has("sign-in.content") && compose.shows("立即签到") && compose.has("sign-in.calendar") }
        return user
    }

    private fun calendarShows(date: LocalDate, mark: String) = compose.onAllNodes(
        hasContentDescription("${label(date)}，$mark") and hasAnyAncestor(hasTestTag("sign-in.calendar")),
    ).fetchSemanticsNodes().isNotEmpty()

    /**
     * Skips the first window view and searches the others for a view whose content description is
     * "关闭广告". It returns null until the interstitial's window exists.
     */
    private fun interstitialClose(): View? = WindowManagerGlobal.getInstance().windowViews.drop(1).firstNotNullOfOrNull { root ->
        ArrayList<View>().also { root.findViewsWithText(it, "关闭广告", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()
    }

    @Test
    fun signingInCreditsTheWalletOnceAndTheCalendarMarksTheDay() {
        val user = openSignIn()
        tap(hasText("立即签到", substring = true))
        compose.settleUntil { compose.shows("今日已签到") && calendarShows(today, "已签到") }
        val credit = signInCredits(user).single()
        assertEquals(10, credit.getInt("amount"))
        assertEquals(10, synchronized(backend.server.state) { backend.server.state.balance(user) })
        assertTrue(compose.shows("已连续"))
    }

    @Test
    fun aMakeUpThroughTheInterstitialCreditsTheMissedDay() {
        // playMillis sets how long the ad plays; the main looper is later advanced by the same 300
        // ms.
        WindMillAd.playMillis = 300
        val user = openSignIn(joinedDaysAgo = 10)
        // Yesterday is in the month shown unless today is the first.
        if (today.dayOfMonth == 1) {
            tap(hasText("上个月"))
            compose.settleUntil { calendarShows(yesterday, "点击补签") }
        }
        tap(hasContentDescription("${label(yesterday)}，点击补签") and hasAnyAncestor(hasTestTag("sign-in.calendar")))
        // The ad counts as open once a second window exists and its close view can be found.
        compose.settleUntil { WindowManagerGlobal.getInstance().windowViews.size > 1 && interstitialClose() != null }
        // Advancing the paused main looper by playMillis lets the ad finish playing before its
        // close view is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WindMillAd.playMillis))
        compose.waitForIdle()
        interstitialClose()!!.performClick()
        compose.settleUntil { signInCredits(user).isNotEmpty() && calendarShows(yesterday, "已补签") }
        val credit = signInCredits(user).single()
        // LocalDate prints in ISO form, so the remark is "补签 " followed by yesterday as
        // year-month-day.
        assertEquals("补签 $yesterday", credit.getString("remark"))
        // The make-up credit must equal the whole balance, so no other coins were credited.
        assertEquals(credit.getInt("amount"), synchronized(backend.server.state) { backend.server.state.balance(user) })
    }

    @Test
    fun aSecondSignInTheSameDayIsRefusedItsCredit() {
        val user = openSignIn()
        tap(hasText("立即签到", substring = true))
        compose.settleUntil { compose.shows("今日已签到") }
        // A second sign-in through the order service reports already = true, and the ledger still
        // holds a single credit.
        val again = runBlocking { compose.services.orderService.signIn() }
        assertTrue((again as LoadResult.Success).value.already)
        assertEquals(1, signInCredits(user).size)
    }

    @Test
    fun aMakeUpWithoutAShownAdIsRefused() {
        val user = openSignIn(joinedDaysAgo = 10)
        val services = compose.services
        val withoutAd = runBlocking { services.orderService.makeUpSignIn(yesterday.toString(), null) }
        // Without a decision id, the make-up is refused with HTTP status 400.
        assertEquals(400, ((withoutAd as LoadResult.Failure).error as ApiException).status)
        // An allowed decision for the day whose ad was never shown does not make it up either.
        val decisionId = "display-unshown"
        // The decision for yesterday is allowed, yet a make-up under its id fails because no ad
        // was shown for it, and no credit is written.
        val decision = runBlocking { services.rewardProcessor.requestDisplayDecision("signin_makeup", yesterday.toString(), decisionId) }
        assertTrue((decision as LoadResult.Success).value.allowed)
        val unshown = runBlocking { services.orderService.makeUpSignIn(yesterday.toString(), decisionId) }
        assertTrue(unshown is LoadResult.Failure)
        assertTrue(signInCredits(user).isEmpty())
    }
}

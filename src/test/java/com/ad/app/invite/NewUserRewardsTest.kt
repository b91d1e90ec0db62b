package com.ad.app.invite

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import app.startup.LoadResult
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.login.signInSeed
import com.ad.app.settleUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The new user's rewards from the app's start: the registration reward sheet. */
@RunWith(RobolectricTestRunner::class)
class NewUserRewardsTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /** Taps [text] in the dialog that shows [title] (the home page under it has buttons of the same name). */
    private fun tapIn(title: String, text: String) =
        compose.onAllNodes(hasText(text) and hasAnyAncestor(hasAnyDescendant(hasText(title)))).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    private fun credits(userId: String, reason: String) = synchronized(backend.server.state) {
        backend.server.state.ledger.count { it.optString("user_id") == userId && it.optString("reason") == reason }
    }

    @Test
    fun theRegistrationRewardIsShownAtTheStartAndClaimedOnce() {
        compose.startAtHome()
        compose.signInSeed(backend, "13900000077")
        compose.settleUntil { compose.shows("注册成功，欢迎加入") && compose.shows("188") }
        tapIn("注册成功，欢迎加入", "立即领取")
        compose.settleUntil { !compose.shows("注册成功，欢迎加入") }
        val userId = compose.services.storage.userId!!
        assertEquals(1, credits(userId, "REGISTER_REWARD"))
        assertEquals(188, synchronized(backend.server.state) { backend.server.state.balance(userId) })
        // A second claim answers the claimed reward and credits nothing more.
        val again = runBlocking { compose.services.sessionService.claimRegistrationReward() }
        assertEquals("CLAIMED", (again as LoadResult.Success).value.status)
        assertEquals(1, credits(userId, "REGISTER_REWARD"))
    }
}

/*
 * Tests of an invite link opened from outside the app. openLink hands the link to the running
 * MainActivity through onNewIntent, as the system would, then restores the launch intent. One test
 * checks that the manifest resolves the link to MainActivity only, and that binding stores the
 * code and credits 100. The other stops the server before the bind, so the first attempt fails
 * while the code stays on screen, then restarts it on the same port so a second attempt succeeds.
 */
package com.ad.app.invite

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import app.config.CurrencyUnit
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An invite link opened from outside reaches the app through its intent filter and binds after confirmation. */
@RunWith(RobolectricTestRunner::class)
class InviteLinkTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * The link is built from CurrencyUnit.baseUrl(), so its host matches what the app's intent
     * filter is checked against.
     */
    private val link by lazy { Intent(Intent.ACTION_VIEW, Uri.parse(CurrencyUnit.baseUrl() + "/share/invite?invite_code=10010001")) }

    /** Hands the invite link to the running activity, as the system does for a link opened from outside. */
    private fun openLink() {
        // The activity takes the link as its intent; the launch intent goes back after, for the rule to close it.
        val launch = compose.activity.intent
        compose.runOnUiThread {
            // onNewIntent isn't public, so it is called through reflection on the UI thread.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(compose.activity, link)
            compose.activity.intent = launch
        }
    }

    @Test
    fun anInviteLinkFromOutsideBindsAfterConfirmation() {
        compose.startAtHome()
        // The package manager resolves the link, which shows that the intent filter exists and
        // that only MainActivity handles it.
        val handlers = compose.activity.packageManager.queryIntentActivities(link, 0).map { it.activityInfo.name }
        assertEquals(listOf(MainActivity::class.java.name), handlers)
        openLink()
        compose.settleUntil { compose.shows("邀请码 10010001") }
        compose.onAllNodes(hasText("立即绑定")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("邀请人绑定成功") }
        val userId = compose.services.storage.userId!!
        synchronized(backend.server.state) {
            assertEquals("10010001", backend.server.state.referrers.getValue(userId).getString("code"))
            // After binding, the new user's balance on the server is 100.
            assertEquals(100, backend.server.state.balance(userId))
        }
    }

    @Test
    fun aBindThatCannotReachTheServerKeepsTheCodeForAnotherTry() {
        compose.startAtHome()
        openLink()
        compose.settleUntil { compose.shows("邀请码 10010001") }
        // The port is kept so the restarted server answers where the app already sends its calls.
        val port = backend.server.port()
        backend.server.stop()
        compose.onAllNodes(hasText("立即绑定")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // With the server down, the bind fails with a network error instead of a server answer.
        compose.settleUntil { compose.shows("网络连接失败，请检查网络后重试") }
        // The code stays shown after the failure, so the user can try again.
        assertTrue(compose.shows("邀请码 10010001"))
        backend.server.start(port)
        // The same button is pressed again, and this time it reaches the restarted server.
        compose.onAllNodes(hasText("立即绑定")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.settleUntil { compose.shows("邀请人绑定成功") }
    }
}

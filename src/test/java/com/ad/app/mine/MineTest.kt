/*
 * Drives the mine tab in MainActivity under Robolectric. StubBackend is the outer rule, AgreedUser
 * comes next and the compose rule is innermost, so the stub is running before the activity starts.
 * Each test reaches the tab through openMine, then either reads the profile and the balance or
 * uses the footer's update check. The update tests change the stub's latestVersion between checks,
 * so the same button gives the up-to-date message, an optional offer or a forced one. Assertions
 * read the screen and, for the installer, Robolectric's record of started activities.
 */
package com.ad.app.mine

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import org.json.JSONObject
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mine tab from the app's start: profile, wallet and menu; the update check from its footer. */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The chain order matters: the stub must be up before AgreedUser and the activity start, and
     * it is torn down last.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun openMine() {
        compose.startAtHome()
        compose.onAllNodes(hasText("我的")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // Both tagged sections must be present, not only the tab label, before a test taps
        // anything inside the tab.
        compose.settleUntil { compose.has("section.mine.profile") && compose.has("section.mine.assets") }
    }

    /**
     * Scrolling first lets entries below the fold take the click; if the node is not in a
     * scrolling container, performScrollTo throws.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun checkUpdate() = compose.onAllNodes(hasContentDescription("检查更新")).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun theTabShowsTheProfileTheBalanceAndTheMenuWhoseEntryOpensItsRoute() {
        compose.startAtHome()
        // The credit is posted under the state's lock before the tab opens, so the first fetch
        // already returns 1234, shown as "1,234". startAtHome must come first so that storage has
        // a userId for the credit.
        synchronized(backend.server.state) { backend.server.state.credit(compose.services.storage.userId!!, 1234, "TEST", "", "2026-01-01T00:00:00+08:00") }
        openMine()
        compose.settleUntil { compose.shows("游客") && compose.shows("1,234") && compose.shows("常用服务") }
        tap("我的消息")
        // The tab's profile section must be gone as well, so the test knows a new route replaced
        // the tab and did not just show text over it.
        compose.settleUntil { compose.shows("消息") && !compose.has("section.mine.profile") }
    }

    @Test
    fun theFooterOffersANewerVersionAndLaterClosesTheDialog() {
        openMine()
        checkUpdate()
        compose.settleUntil { compose.shows("当前已是最新版本") }
        // A version_code of 99999 is set above the installed one, which turns the next check from
        // "latest" into an offer. force_update is not set, so 以后再说 stays available.
        backend.server.state.latestVersion = JSONObject().put("version_code", 99999).put("version_name", "9.9.9")
            .put("url", backend.server.baseUrl() + "/files/app.apk").put("release_note", "修复问题")
        checkUpdate()
        compose.settleUntil { compose.shows("发现新版本") && compose.shows("以后再说") }
        tap("以后再说")
        compose.settleUntil { !compose.shows("发现新版本") }
    }

    @Test
    fun updateNowDownloadsTheCheckedPackageAndOpensTheInstaller() {
        openMine()
        // Grants the right to request package installs in Robolectric's package manager, which
        // this test needs for the flow to reach the installer.
        shadowOf(compose.activity.application.packageManager).setCanRequestPackageInstalls(true)
        backend.server.state.latestVersion = JSONObject().put("version_code", 99999).put("version_name", "9.9.9")
        checkUpdate()
        compose.settleUntil { compose.shows("立即更新") }
        tap("立即更新")
        var install: Intent? = null
        // Reads the application's started-activity queue on each pass. The first non-null intent
        // ends the wait, and it must carry the APK MIME type.
        compose.settleUntil { install = shadowOf(compose.activity.application).nextStartedActivity; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
    }

    @Test
    fun aForcedUpdateCannotBePutOff() {
        openMine()
        backend.server.state.latestVersion = JSONObject().put("version_code", 99999).put("version_name", "9.9.9")
            .put("url", backend.server.baseUrl() + "/files/app.apk").put("force_update", true)
        checkUpdate()
        compose.settleUntil { compose.shows("发现新版本") }
        // With force_update true, the offer dialog must leave out the option to put the update
        // off.
        assertFalse(compose.shows("以后再说"))
    }
}

/*
 * Checks first launch against the stub backend. The startup agreement sheet lists the server's
 * documents and no token exists before agreeing; tapping the sheet's button-3 makes the server
 * issue a token for a single guest user.
 */
package com.ad.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The backend is the outer rule, so its server runs before MainActivity starts and until after
     * it finishes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test
    fun agreementSheetShowsTheServersDocumentsAndAgreeingStartsAGuestSession() {
        compose.settleUntil { compose.onAllNodesWithText("隐私政策").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("用户协议").assertExists()
        assertTrue(backend.server.state.tokens.isEmpty())

        compose.onNodeWithTag("legal-sheet.startup-agreements.button-3").performClick()

        compose.settleUntil { backend.server.state.tokens.isNotEmpty() }
        assertTrue(backend.server.state.users.values.single().getBoolean("is_guest"))
    }
}

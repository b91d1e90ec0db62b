/*
 * Shows RewardBoxLedgerDialog for one transaction id and checks its amount, reason label, balance
 * and id, as well as retrying a load that failed. credit writes a transaction for the current user
 * into the stub under the state's lock and returns its JSON, whose id the dialog is given.
 * showRoute renders the dialog directly instead of going through navigation.
 */
package com.ad.app.wallet

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import app.ui.components.RewardBoxLedgerDialog
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.appComposeRule
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import com.ad.app.showRoute
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ledger detail of one transaction; its dialog loads in a composition effect (appComposeRule). */
@RunWith(RobolectricTestRunner::class)
class LedgerDialogTest {
    private val backend = StubBackend()
    private val compose = appComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * Needs startAtHome first, since it reads the userId from storage.
     */
    private fun credit(amount: Int, reason: String): JSONObject = synchronized(backend.server.state) {
        backend.server.state.credit(compose.services.storage.userId!!, amount, reason, "", "2026-01-01T00:00:00+08:00")
    }

    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun theLedgerDetailOfACreditedRewardShowsItsAmount() {
        compose.startAtHome()
        val tx = credit(50, "TASK_REWARD")
        // The dismiss callback is a no-op; only the loaded content is checked.
        compose.showRoute { container -> RewardBoxLedgerDialog(container, tx.getString("id")) {} }
        // The first credit of 50 leaves a balance of 50, and TASK_REWARD reads as 任务奖励.
        compose.settleUntil { compose.shows("+50 金币") && compose.shows("任务奖励") && compose.shows("结余 50 金币") && compose.shows(tx.getString("id")) }
    }

    @Test
    fun aFailedLedgerLoadIsRetried() {
        compose.startAtHome()
        // No transaction has tx-later as its id yet, so the load fails with 流水不存在 and offers 重试
        // (retry).
        compose.showRoute { container -> RewardBoxLedgerDialog(container, "tx-later") {} }
        compose.settleUntil { compose.shows("流水不存在") && compose.shows("重试") }
        synchronized(backend.server.state) {
            // The new credit's id is set to tx-later while the lock is held.
            credit(30, "SIGN_IN_REWARD").put("id", "tx-later")
        }
        compose.settleUntil {
            // Taps retry on each poll while it shows, until the amount and 签到奖励 have loaded.
            if (compose.shows("重试")) tap("重试")
            compose.shows("+30 金币") && compose.shows("签到奖励")
        }
    }
}

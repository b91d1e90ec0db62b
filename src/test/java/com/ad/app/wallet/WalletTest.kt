/*
 * Opens the wallet and its ledger from the mine tab and checks the balance format, the debit sign,
 * paging and the reason filter. Transactions are seeded through the stub's credit for the current
 * user, which needs startAtHome first. openMine waits for the assets card tag, which opens the
 * wallet when tapped. Rows below the fold are found by scrolling the first list that has a
 * scroll-to-index action.
 */
package com.ad.app.wallet

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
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
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wallet and its ledger from the mine tab. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun credit(amount: Int, reason: String): JSONObject = synchronized(backend.server.state) {
        backend.server.state.credit(compose.services.storage.userId!!, amount, reason, "", "2026-01-01T00:00:00+08:00")
    }

    /**
     * Scrolls before tapping, since 明细 can sit below the fold.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun openMine() {
        compose.onAllNodes(hasText("我的")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The mine screen counts as loaded once its assets card is present.
        compose.settleUntil { compose.has("mine-screen.mine-assets-card.card") }
    }

    @Test
    fun theWalletShowsTheStubsBalanceAndItsRecentRecords() {
        compose.startAtHome()
        credit(1234, "TASK_REWARD")
        openMine()
        compose.onNodeWithTag("mine-screen.mine-assets-card.card").performSemanticsAction(SemanticsActions.OnClick)
        // A balance of 1234 shows with a thousands separator.
        compose.settleUntil { compose.has("wallet-screen.summary") && compose.shows("1,234") }
        tap("明细")
        // 共 1 条 is the ledger's total count, one row here.
        compose.settleUntil { compose.shows("金币明细") && compose.shows("共 1 条") && compose.shows("任务奖励") }
    }

    @Test
    fun aDebitReadsWithOneMinusInTheWalletAndTheLedger() {
        compose.startAtHome()
        credit(500, "TASK_REWARD")
        // A negative amount records a debit.
        credit(-120, "SHOP_EXCHANGE")
        openMine()
        compose.onNodeWithTag("mine-screen.mine-assets-card.card").performSemanticsAction(SemanticsActions.OnClick)
        // Retries scrolling the first scrollable list until a row containing -120 is found; it is
        // used on both the wallet and the ledger.
        val debitRow = { compose.settleUntil { runCatching { compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("-120", substring = true)) }.isSuccess } }
        debitRow()
        // The sign must not be doubled: -120 must never render as --120.
        assertFalse(compose.shows("--120"))
        tap("明细")
        compose.settleUntil { compose.shows("共 2 条") }
        debitRow()
        assertFalse(compose.shows("--120"))
    }

    @Test
    fun theLedgerPagesAndFiltersByReason() {
        compose.startAtHome()
        // 22 credits of 10 plus one of 7 make 23 rows with balances 10 up to 227.
        repeat(22) { credit(10, "TASK_REWARD") }
        credit(7, "SIGN_IN_REWARD")
        openMine()
        tap("明细")
        // 20 a page: the oldest credit ("结余 10") is on page 2, loaded once the footer is in view.
        val list = { compose.onAllNodes(hasScrollToIndexAction()).onFirst() }
        // The total must read 23, and the oldest row must be reached, which requires page 2.
        compose.settleUntil { compose.shows("共 23 条") && runCatching { list().performScrollToNode(hasText("结余 10")) }.isSuccess }
        // Scrolls back to the list item keyed filters so the reason chips are in view.
        list().performScrollToKey("filters")
        tap("签到")
        // The 签到 chip leaves only the SIGN_IN_REWARD row.
        compose.settleUntil { compose.shows("共 1 条") && compose.shows("签到奖励") && !compose.shows("任务奖励") }
    }
}

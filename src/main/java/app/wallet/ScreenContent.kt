/*
 * The wallet page: the summary card (balance, locked, today's earnings, the way to the full
 * ledger) above the recent records, which are the ledger's first page with its chips and paging.
 * The arguments are those ScreenContentLambda.java passes, in its order.
 */
package app.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.config.CurrencyUnit
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppLoadingBlock
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState2
import app.ui.components.StatGrid
import app.ui.components.StatItem
import app.ui.components.formatPlain
import app.ui.theme.AppTheme

@Composable
fun screenContent(
    state: WalletState,
    sharedState: WalletTxState,
    onSelect: () -> Unit,
    onLoadWallet: () -> Unit,
    onOpenTx: () -> Unit,
    onSelectFilter: (Int) -> Unit,
    onLoadMoreTx: () -> Unit,
    onRefreshAll: () -> Unit,
    onTab: () -> Unit,
    modifier: Modifier = Modifier,
    onReload: () -> Unit,
) {
    WalletTxScreen(
        state = sharedState,
        onOpen = onTab,
        onSelectFilter = onSelectFilter,
        onLoadMore = onLoadMoreTx,
        onBack = onSelect,
        onRetry = onRefreshAll,
        modifier = modifier,
        onRefresh = onReload,
        title = "我的钱包",
        actions = { WalletSummaryCard(state, onLoadWallet, onOpenTx) },
    )
}

@Composable
private fun WalletSummaryCard(state: WalletState, onRetry: () -> Unit, onOpenTx: () -> Unit) {
    val summary = state.summary
    AppCard(testTag = "wallet-screen.summary") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            AppText("可用${CurrencyUnit.symbol()}", color = AppTheme.colors.textSecondary, style = AppTheme.type.caption)
            AppButton("明细", onOpenTx, style = ButtonStyle.Text, size = ButtonSize.Sm)
        }
        // Until the first summary arrives the card shows the loader, not a zero balance.
        if (state.loading && !state.loaded) {
            AppLoadingBlock()
        } else {
            AppText(formatPlain(summary.balance), color = AppTheme.colors.textPrimary, style = AppTheme.type.title)
            StatGrid(
                listOf(StatItem(formatPlain(summary.locked), "冻结中"), StatItem(formatPlain(summary.todayEarned), "今日收益")),
                columns = 2,
            )
        }
        EmptyState2.errorNotice(state.error, onRetry)
    }
}

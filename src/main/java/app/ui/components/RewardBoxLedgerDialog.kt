/*
 * Shows a dialog with the details of one wallet transaction, which is loaded by id from the ledger
 * repository. The loaded transaction and the error text are remembered per id and session
 * generation, so a change to either starts them empty again. A retry counter re-keys the load
 * effect. A result is written back only if the session generation at completion still equals the
 * one the effect started with. The body shows the details once loaded, and otherwise shows the
 * error or a loading message.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.startup.AppServices
import app.model.WalletTransaction
import app.net.ErrorMessages
import app.startup.LoadResult
import app.util.DateFormatter
import app.config.CurrencyUnit
import app.ui.theme.AppTheme

/**
 * 流水详情：单条交易的原因、增减金额、结余、时间、完整流水编号；
 * 详情通过 ledgerRepository.fetchTransaction 加载。
 */
@Composable
fun RewardBoxLedgerDialog(
    container: AppServices,
    id: String,
    onDismiss: () -> Unit,
) {
    // The generation is read on every recomposition, and it keys both the state and the effect, so
    // a session switch discards the transaction shown before.
    val generation = container.storage.sessionVersion.value
    var tx by remember(id, generation) { mutableStateOf<WalletTransaction?>(null) }
    var error by remember(id, generation) { mutableStateOf<String?>(null) }
    // This counter is not keyed by id, and incrementing it relaunches the effect without clearing
    // an already loaded transaction.
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(id, generation, retry) {
        // Clearing the error first makes the body fall back to the loading text, and it hides the
        // retry button until this attempt finishes.
        error = null
        when (val r = container.ledgerRepository.fetchTransaction(id)) {
            // 仅当加载期间会话未切换时才写回结果
            is LoadResult.Success -> if (generation == container.storage.sessionVersion.value) tx = r.value
            is LoadResult.Failure -> if (generation == container.storage.sessionVersion.value) {
                error = ErrorMessages.format(r.error)
            }
        }
    }
    AppDialog(
        title = "收支详情",
        onDismiss = onDismiss,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // The local copy gives a stable value that can be smart-cast, because tx is a
                // delegated var.
                val t = tx
                if (t != null) {
                    AppText(t.reasonText, color = AppTheme.colors.primary, style = AppTheme.type.body)
                    // For example, a credit of 50 renders as "+50" followed by the currency
                    // display name, and a debit renders with the minus sign instead.
                    val sign = if (t.isCredit) "+" else "−"
                    AppText(
                        "$sign${t.amount} ${CurrencyUnit.symbol()}",
                        color = AppTheme.colors.accent,
                        style = AppTheme.type.bodyStrong,
                    )
                    AppText("结余 ${t.balanceAfter} ${CurrencyUnit.symbol()}", color = AppTheme.colors.secondary)
                    AppText(DateFormatter.format(t.createdAt), color = AppTheme.colors.secondary)
                    AppText("流水编号 ${t.id}", color = AppTheme.colors.tertiary, style = AppTheme.type.caption)
                } else {
                    // The error is visible only while no transaction is loaded, so a failed retry
                    // after a success keeps showing the earlier details.
                    AppText(error ?: "正在加载流水…", color = AppTheme.colors.secondary)
                }
            }
        },
        actions = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                if (error != null) AppBlockButton(text = "重试", onClick = { retry++ }, style = ButtonStyle.Quiet)
                AppBlockButton(text = "我知道了", onClick = onDismiss)
            }
        },
    )
}

/*
 * Renders a paged wallet ledger from a WalletTxState. The loaded transactions are grouped into
 * month buckets and laid out in one lazy column, together with a header, an optional actions slot,
 * filter chips, loading, error and empty states, and a pagination footer. Each transaction becomes
 * a LedgerTxRow, and the rows of a month are shaped so that the month looks like one card. Filter
 * changes, paging, refresh and retry are only passed out through callbacks, so this code keeps no
 * paging state of its own; the only local state is each row's dialog flag.
 */
package app.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.model.BannerTarget
import app.model.WalletTransaction
import app.ui.components.AdLazyColumn
import app.ui.components.AppBlockButton
import app.ui.components.AppDialog
import app.ui.components.AppText
import app.ui.components.FilterRow
import app.ui.components.AppLoadingBlock
import app.ui.components.AppViewHeader
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.contentWidth
import app.ui.components.EmptyState as emptyState
import app.ui.components.EmptyState2
import app.ui.components.ErrorState as errorMessage
import app.ui.components.formatPlain
import app.ui.components.formatWan
import app.ui.components.pressable
import app.ui.components.coinDetails
import app.ui.components.styleDimension
import app.ui.LocalTokens
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.config.CurrencyUnit
import app.util.DateFormatter

/**
 * Order matters here: a filter's index is what FilterRow reports through onSelectFilter and what
 * state.filterIndex is compared with, and index 0 with a null reason is treated as the unfiltered
 * view by the empty state.
 */
internal val FILTERS = listOf(
    TxFilter("全部",     null),
    TxFilter("任务",     "TASK_REWARD"),
    TxFilter("阅读",     "READ_REWARD"),
    TxFilter("签到",     "SIGN_IN_REWARD"),
    TxFilter("邀请",     "INVITE_REWARD"),
    TxFilter("注册奖励", "REGISTER_REWARD"),
    TxFilter("新手加成", "MARKETING_BONUS"),
    TxFilter("好物兑换", "SHOP_EXCHANGE"),
    TxFilter("兑换退回", "SHOP_REFUND"),
    TxFilter("家庭划出", "FAMILY_TRANSFER_OUT"),
    TxFilter("家庭提取", "FAMILY_EXTRACT_IN"),
    TxFilter("区域返佣", "REGION_REBATE"),
    TxFilter("平台调整", "ADJUST"),
)

/**
 * The sign comes from isCredit and not from the sign of amount, so amount is expected to be a
 * magnitude; the number itself is formatted by formatWan.
 */
fun WalletTransaction.formatSignedAmount(): String =
    "${if (isCredit) "+" else "-"}${formatWan(amount)}"

/**
 * For example, "2024-03" splits into "2024" and "03", the leading zero is trimmed to "3", and the
 * key is shown as year 2024, month 3. Any key that does not split into exactly two parts, such as
 * monthKey's fallback bucket, is returned unchanged.
 */
private fun formatYearMonth(key: String): String {
    val parts = key.split("-")
    return if (parts.size == 2) {
        val year = parts[0]
        val month = parts[1].trimStart('0')
        "$year 年 $month 月"
    } else {
        key
    }
}

/**
 * The key is the first seven characters of the parsed date's text form, and formatYearMonth
 * expects a year and a month joined by a hyphen. Every timestamp that DateFormatter cannot parse
 * falls into one shared fallback bucket.
 */
private fun monthKey(createdAt: String?): String {
    val date = DateFormatter.parseDate(createdAt)
    return if (date != null) {
        val str = date.toString()
        str.take(7)
    } else {
        "更早"
    }
}

@Composable
private fun LedgerTxRow(tx: WalletTransaction, isFirst: Boolean, isLast: Boolean) {
    val c = AppTheme.colors
    val t = AppTheme.type
    val amountText = tx.formatSignedAmount()
    // This flag is remembered per row, and rows are keyed by tx.id, so an open dialog stays with
    // its transaction when the list recomposes or grows.
    var showDetail by remember { mutableStateOf(false) }

    if (showDetail) {
        // The dialog shows the full amount and balance through formatPlain, while the row itself
        // uses the shorter formatWan form.
        AppDialog(
            onDismiss = { showDetail = false },
            title = "收支详情",
            content = {
                AppText("${tx.reasonText}\n${if (tx.isCredit) "入账" else "支出"} ${formatPlain(tx.amount)} ${CurrencyUnit.unit}\n结余 ${formatPlain(tx.balanceAfter)} ${CurrencyUnit.unit}", style = t.detail, color = c.textPrimary)
            },
            actions = { AppBlockButton("我知道了", { showDetail = false }) },
            tag = "wallet-tx-screen.ledger-tx-row.dialog"
        )
    }

    // The radius is looked up by name from the theme tokens. Only the first row of a month rounds
    // its top corners and only the last row rounds its bottom corners, so a month with a single
    // row is rounded on all four corners.
    val cardShape = styleDimension("card_radius").dp
    val rowShape = RoundedCornerShape(
        topStart = if (isFirst) cardShape else 0.dp,
        topEnd = if (isFirst) cardShape else 0.dp,
        bottomStart = if (isLast) cardShape else 0.dp,
        bottomEnd = if (isLast) cardShape else 0.dp,
    )
    // The clip comes before background so that the fill follows the rounded shape. Pressing
    // anywhere on the row, divider included, opens the detail dialog.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(c.cardBackground)
            .pressable(onClick = { showDetail = true })
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = SizeTokens.gutter, vertical = SizeTokens.gap)
                .coinDetails("${if (tx.isCredit) "入账 " else "支出 "}${formatPlain(tx.amount)} ${CurrencyUnit.unit}\n结余 ${formatPlain(tx.balanceAfter)} ${CurrencyUnit.unit}", onClick = { showDetail = true }),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.gap)
        ) {
            // The badge uses the income background for credits and the expense color for debits.
            // It shows a plus or a minus glyph in the matching text color.
            Box(
                Modifier.size(32.dp).background(if (tx.isCredit) c.incomeBackground else c.expense, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                AppText(if (tx.isCredit) "+" else "−", style = t.body.copy(fontWeight = FontWeight.Bold), color = if (tx.isCredit) c.income else c.textSecondary)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                AppText(tx.reasonText, style = t.body.copy(fontWeight = FontWeight.SemiBold), color = c.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The remark is shown only when, after trimming, it is not blank and is not the
                // same as reasonText, so the title line is never repeated.
                tx.remark?.trim()?.takeIf { it.isNotBlank() && it != tx.reasonText }?.let {
                    AppText(it, style = t.caption, color = c.textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                AppText(DateFormatter.formatDate(tx.createdAt), style = t.caption, color = c.textTertiary, maxLines = 2)
            }
            Column(horizontalAlignment = Alignment.End) {
                AppText(amountText, style = t.amount, color = if (tx.isCredit) c.income else c.textPrimary, maxLines = 1)
                AppText("结余 ${formatWan(tx.balanceAfter)}", style = t.caption, color = c.textTertiary)
            }
        }
        // The last row of a month has no divider, which keeps a line off the card's rounded bottom
        // edge.
        if (!isLast) HorizontalDivider(Modifier.padding(horizontal = SizeTokens.gutter), color = c.divider)
    }
}

/**
 * When no onRefresh is given, pull-to-refresh uses onRetry. The title defaults to the currency
 * unit followed by the ledger label.
 */
@Composable
fun WalletTxScreen(
    state: WalletTxState,
    onOpen: (() -> Unit)? = null,
    onSelectFilter: (Int) -> Unit,
    onLoadMore: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onRefresh: () -> Unit = onRetry,
    title: String = "${CurrencyUnit.unit}明细",
    actions: @Composable (() -> Unit)? = null
) {
    val c = AppTheme.colors
    // onOpen is kept only when the session's cached features include BannerTarget.Reading. It is
    // used only as the unfiltered empty-state action.
    val openBannerTarget = if (LocalTokens.current.hasFeature(BannerTarget.Reading)) onOpen else null

    Column(modifier.fillMaxSize().background(Color.Transparent), horizontalAlignment = Alignment.CenterHorizontally) {
        // The summary text is shown as a subtitle only when there is no actions slot, because that
        // slot takes the summary's place at the top of the list.
        AppViewHeader(title = title, onBack = onBack, testTag = "wallet-tx-screen.wallet-tx-screen.header", subtitle = if (actions == null) state.summaryText else null)
        // groupBy keeps months in the order in which their first transaction appears in
        // state.items, and it keeps item order within each month. The month keys are therefore
        // unique and safe to use as item keys.
        val byMonth: Map<String, List<WalletTransaction>> = state.items.groupBy { monthKey(it.createdAt) }
        RefreshBox(state.refreshing, onRefresh, Modifier.weight(1f)) {
            AdLazyColumn(
                Modifier.contentWidth().fillMaxSize(),
                contentPadding = PaddingValues(
                    start = AppTheme.dimens.screenPaddingStart,
                    top = AppTheme.dimens.screenPaddingTop,
                    end = AppTheme.dimens.screenPaddingEnd,
                    bottom = AppTheme.dimens.screenPaddingBottom,
                ),
                verticalArrangement = Arrangement.Top,
            ) {
                if (actions != null) item("summary") {
                    // The actions slot is padded below by cardMinHeight, which separates it from
                    // the list that follows.
                    Box(Modifier.padding(bottom = AppTheme.dimens.cardMinHeight)) {
                        actions()
                    }
                }
                // The balance label is hidden while the first load runs and the skeleton is on
                // screen.
                if (!state.loading) {
                    item("count") {
                        AppText(state.balanceLabel, color = c.textTertiary, style = AppTheme.type.caption, modifier = Modifier.padding(vertical = SizeTokens.gap))
                    }
                }
                // The filter row appears only when at least one filter matches an available reason
                if (FILTERS.any { it.reason in state.filterKeys }) item("filters") {
                    FilterRow(options = FILTERS.map { it.label }, selectedIndex = state.filterIndex, onSelect = onSelectFilter, visibleIndices = FILTERS.indices.filter { FILTERS[it].reason in state.filterKeys })
                }
                if (state.loading) {
                    item("loading") {
                        AppLoadingBlock(Modifier.heightIn(min = 240.dp))
                    }
                }
                // With no items, an error replaces the list with a full message that retries
                // through onRetry. When items are already loaded, the error below appears as an
                // inline hint that refreshes through onRefresh instead, and the list stays
                // visible.
                if (!state.loading && state.error != null && state.items.isEmpty()) {
                    item("error") { errorMessage(state.error, onRetry) }
                }
                if (state.error != null && state.items.isNotEmpty()) {
                    item { EmptyState2.errorNotice(state.error, onRefresh) }
                }
                if (!state.loading && state.error == null && state.items.isEmpty()) {
                    item {
                        // For example, with filterIndex 2 the empty state says the category is
                        // empty and offers a button that calls onSelectFilter(0). With filterIndex
                        // 0 the button reads "去读一篇" and calls openBannerTarget if the reading
                        // feature is present; otherwise no button is shown.
                        val title = if (state.filterIndex == 0) "暂无收支记录" else "该分类暂无收支记录"
                        val description = if (state.filterIndex == 0) "完成任务、签到或兑换后，记录会出现在这里" else "切换筛选条件，或查看全部记录"
                        val actionText = when {
                            state.filterIndex != 0 -> "查看全部记录"
                            openBannerTarget != null -> "去读一篇"
                            else -> null
                        }
                        val onAction: (() -> Unit)? = when {
                            state.filterIndex != 0 -> { { onSelectFilter(0) } }
                            openBannerTarget != null -> openBannerTarget
                            else -> null
                        }
                        emptyState(
                            title = title,
                            description = description,
                            actionLabel = actionText,
                            onAction = onAction,
                        )
                    }
                }
                // Each month emits a header item followed by one item per transaction, so the
                // month card is made of separate lazy items and not of a single composable.
                for ((month, txs) in byMonth) {
                    item(key = "month-$month") {
                        Row(
                            Modifier.fillMaxWidth().padding(top = SizeTokens.gap, bottom = 2.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            AppText(formatYearMonth(month), style = AppTheme.type.sectionTitle, color = c.textPrimary, modifier = Modifier.weight(1f))
                            val countText = when {
                                // While more pages remain, the last month may still be partly
                                // loaded, so its count is worded as loaded so far.
                                // byMonth.keys.last() is the last month in insertion order.
                                state.hasMore && month == byMonth.keys.last() -> "已加载 ${txs.size} 笔"
                                else -> "${txs.size} 笔"
                            }
                            AppText(countText, style = AppTheme.type.caption, color = c.textTertiary)
                        }
                    }
                    // tx.id must be unique across the whole list and not only within the month,
                    // because a lazy column rejects duplicate keys.
                    itemsIndexed(txs, key = { _, tx -> tx.id }) { index, tx ->
                        LedgerTxRow(tx, isFirst = index == 0, isLast = index == txs.lastIndex)
                    }
                }
                // The footer appears only once there are items. Loading more is disabled during a
                // full load or a pull-to-refresh, so two page requests cannot overlap.
                if (state.items.isNotEmpty()) item("pagination") {
                    PaginationFooter(state.hasMore, state.loadingMore, state.pageError, state.page, onLoadMore, canRetry = !state.loading && !state.refreshing)
                }
                // The unit footnote at the bottom of the list is shown only when there is no
                // actions slot.
                if (actions == null) item {
                    AppText("金额单位：${CurrencyUnit.unit}", style = AppTheme.type.caption, color = c.textTertiary, modifier = Modifier.fillMaxWidth().padding(vertical = SizeTokens.gutter), textAlign = TextAlign.Center)
                }
            }
        }
    }
}

/*
 * Builds the commission-history section of a lazy list as three nested levels: months, the days
 * inside each open month, and the records inside each open day. Everything it shows comes from
 * ChannelState: open sets, per-month day lists, per-day record pages and paging flags. Taps are
 * only reported through the callbacks, so nothing expands or loads until the caller updates that
 * state. Month and day headers share CommissionPeriodRow, and each open level adds a status item
 * for loading, error with retry, or an empty message, plus its own paging footer.
 */
package app.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.model.ChannelCommissionPeriod
import app.util.DateFormatter
import app.ui.components.AppButton
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.EmptyState
import app.ui.components.EnhancedDivider
import app.ui.components.LoadingKind
import app.ui.components.LoadingState
import app.ui.components.PaginationFooter
import app.ui.components.clickable
import app.ui.components.formatPlain
import app.ui.components.formatWan
import app.ui.components.tag
import app.ui.components.LocalScreenClass
import app.ui.components.SpaceHuge
import app.ui.components.SpaceS
import app.ui.components.SpaceXl
import app.ui.components.SpaceXs
import app.ui.components.MinimumTouchSize
import app.ui.theme.AppTheme
import app.ui.components.ShapeTokens
import app.ui.theme.SizeTokens
import app.ui.components.TextStyles

/**
 * Header row for one month (depth 0) or one day (depth 1); depth only changes the start indent,
 * the count label and the plus sign, while expanded drives the chevron and the spoken expand or
 * collapse wording.
 */
@Composable
private fun CommissionPeriodRow(period: ChannelCommissionPeriod, title: String, expanded: Boolean, depth: Int, onToggle: () -> Unit) {
    // The semantics description gives screen readers the full formatPlain amount and count, while
    // the visible text uses the shorter formatWan form; the whole row is the click target for
    // onToggle.
    Row(modifier = Modifier.fillMaxWidth().background(AppTheme.colors.surface).padding(start = if (depth == 0) SizeTokens.SpaceS else SizeTokens.SpaceXl, end = SizeTokens.SpaceS).heightIn(min = SizeTokens.MinimumTouchSize).testTag("channel-period-${period.key}").semantics { contentDescription = "${if (expanded) "收起" else "展开"}$title，已发 ${formatPlain(period.amount)} ${CurrencyUnit.symbol}，${period.count}笔" }.clickable(onClick = onToggle), horizontalArrangement = Arrangement.spacedBy(SizeTokens.SpaceXs), verticalAlignment = Alignment.CenterVertically) {
        // The chevron turns 90 degrees when expanded, so the one icon points both ways.
        ConfiguredIcon(AppIcons.chevron(), contentDescription = null, modifier = Modifier.size(18.dp).rotate(if (expanded) 90f else 0f), tint = AppTheme.colors.icon)
        AppText(title, Modifier.weight(1f), color = AppTheme.colors.textPrimary, fontWeight = FontWeight.Bold, style = AppTheme.type.bodyStyle)
        if (depth > 0) AppText("${period.count}笔", color = AppTheme.colors.textSecondary, style = AppTheme.type.captionStyle)
        // Only day rows get a leading plus; month rows show the bare total.
        AppText(((if (depth > 0) "+" else "") + formatWan(period.amount)), color = AppTheme.colors.accent, style = TextStyles.applyAppFont(AppTheme.type.bodyStyle))
    }
}

/**
 * Adds all section items to the caller's LazyListScope. Items with fixed keys keep their scroll
 * position and state when rows above them open or close.
 */
internal fun LazyListScope.channelCommissionItems(
    state: ChannelState,
    onRefresh: () -> Unit,
    onMore: () -> Unit,
    onMonth: (String) -> Unit,
    onDay: (String) -> Unit,
    onMonthRetry: (String) -> Unit,
    onDayLoad: (String, Boolean) -> Unit,
    onCollapse: () -> Unit
) {
    item(key = "commission-title") {
        val radius = ShapeTokens.radiusFor(LocalScreenClass.current)
        Row(Modifier.fillMaxWidth().background(AppTheme.colors.surface, RoundedCornerShape(topStart = radius, topEnd = radius)).padding(SizeTokens.SpaceS), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                AppText("返佣记录", color = AppTheme.colors.textPrimary, fontWeight = FontWeight.Bold, style = AppTheme.type.bodyStyle)
                AppText("按发放时间汇总 · ${CurrencyUnit.symbol}", color = AppTheme.colors.textSecondary, style = AppTheme.type.captionStyle)
            }
            // Disabled when openMonths is empty, since there is nothing to collapse.
            AppButton("收起全部", onCollapse, style = ButtonStyle.Text, size = ButtonSize.Sm, enabled = state.openMonths.isNotEmpty())
        }
    }
    // A top-level error is shown in addition to any months already loaded, not instead of them.
    if (state.error != null) item { EmptyState(state.error, onRefresh) }
    // The full loading placeholder appears only while the first page is in flight; the empty
    // message needs both no months and no error, so an error never stacks with it.
    if (state.busy && state.page == 0) item { LoadingState(LoadingKind.Record) }
    else if (state.commissionMonths.isEmpty() && state.error == null) item { EmptyState("暂无返佣记录") }
    for (period in state.commissionMonths) {
        val open = period.key in state.openMonths
        // A month row uses its key as the title, and tapping it passes that key to onMonth.
        item(key = "commission-month-${period.key}") { CommissionPeriodRow(period, period.key, open, 0) { onMonth(period.key) } }
        if (open) {
            val month = state.monthDays[period.key]
            item(key = "commission-month-state-${period.key}") {
                when {
                    // A month that is open but has no entry in monthDays yet counts as loading, so
                    // it shows a spinner until the caller stores its result.
                    month == null || month.loading -> LoadingState(LoadingKind.Record)
                    month.error != null -> EmptyState(month.error) { onMonthRetry(period.key) }
                    month.days.isEmpty() -> AppText("暂无返佣记录", color = AppTheme.colors.textSecondary, style = AppTheme.type.captionStyle)
                }
            }
            // orEmpty makes a missing month emit no day rows, while the status item above covers
            // that case.
            for (day in month?.days.orEmpty()) {
                val openDay = day.key in state.openDays
                // The title slices the day key at fixed positions: characters 5–6 for the month
                // and 8 onward for the day. This assumes a dash-separated year-month-day key; a
                // key shorter than 8 characters throws.
                item(key = "commission-day-${day.key}") { CommissionPeriodRow(day, "${day.key.substring(5, 7)}月${day.key.substring(8)}日", openDay, 1) { onDay(day.key) } }
                if (openDay) {
                    val dayState = state.dayRecords[day.key]
                    // Record keys are built only from the record id, so ids must be unique across
                    // every open day, because LazyList rejects duplicate keys.
                    items(dayState?.records.orEmpty(), key = { record -> "commission-${record.id}" }) { record ->
                        Column(Modifier.fillMaxWidth().background(AppTheme.colors.surface).padding(start = SizeTokens.SpaceHuge, end = SizeTokens.SpaceS)) {
                            Row(Modifier.padding(vertical = SizeTokens.SpaceS), horizontalArrangement = Arrangement.spacedBy(SizeTokens.SpaceXs), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // Any type other than AD or TASK falls through to the third
                                    // label.
                                    AppText(if (record.type == "AD") "广告收益返佣" else if (record.type == "TASK") "任务收益返佣" else "营销奖励返佣", color = AppTheme.colors.textPrimary, style = AppTheme.type.bodyStyle)
                                    // Only the first five characters of the formatted time are
                                    // kept. When nickname is null, the member id is shown instead.
                                    AppText(DateFormatter.format(record.time).take(5) + " · 会员 ${record.nickname ?: record.memberId}", color = AppTheme.colors.textSecondary, style = AppTheme.type.captionStyle)
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    // Only PAID records get the plus sign and accent colour; the
                                    // tag carries the exact plain amount with the currency symbol.
                                    AppText(((if (record.status == "PAID") "+" else "") + formatWan(record.amount)), color = if (record.status == "PAID") AppTheme.colors.accent else AppTheme.colors.textSecondary, style = TextStyles.applyAppFont(AppTheme.type.bodyStyle), modifier = Modifier.tag("${formatPlain(record.amount)} ${CurrencyUnit.symbol}"))
                                    // Any status other than PAID or VOID is shown as pending.
                                    AppText(if (record.status == "PAID") "已发放" else if (record.status == "VOID") "已作废" else "待发放", color = AppTheme.colors.textSecondary, style = AppTheme.type.captionStyle)
                                }
                            }
                            EnhancedDivider()
                        }
                    }
                    item(key = "commission-day-page-${day.key}") {
                        Column(Modifier.fillMaxWidth().background(AppTheme.colors.surface).padding(start = SizeTokens.SpaceHuge, end = SizeTokens.SpaceS)) {
                            when {
                                // The spinner here covers only the first page; later pages show
                                // their loading state in the footer below.
                                dayState == null || (dayState.loading && dayState.page == 0) -> LoadingState(LoadingKind.Record)
                                // The retry flag is true once at least one page exists, which
                                // matches the flag the footer passes when loading more. A failed
                                // first load therefore retries from the start.
                                dayState.error != null -> EmptyState(dayState.error) { onDayLoad(day.key, dayState.page > 0) }
                                dayState.records.isEmpty() -> AppText("暂无返佣记录", color = AppTheme.colors.textSecondary, style = AppTheme.type.captionStyle)
                            }
                            // The day footer appears only after a first page, with no error and
                            // more to fetch.
                            if (dayState != null && dayState.page > 0 && dayState.error == null && dayState.hasMore) PaginationFooter(hasMore = true, busy = dayState.loading, retryKey = "${day.key}-${dayState.page}", onMore = { onDayLoad(day.key, true) })
                        }
                    }
                }
            }
        }
    }
    // The month footer stays visible after a page-load error so it can offer a retry. endVisible
    // is false while loading or while a top-level error is shown.
    if (state.page > 0 && (state.hasMore || state.moreError != null)) item { PaginationFooter(hasMore = state.hasMore, busy = state.busy, error = state.moreError, retryKey = "months-${state.page}", onMore = onMore, endVisible = !state.busy && state.error == null) }
    item(key = "commission-footer") { Spacer(Modifier.height(SizeTokens.SpaceS)) }
}

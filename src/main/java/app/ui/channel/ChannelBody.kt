/*
 * The channel page's body in the form ChannelScreen calls it (channelContent), drawn from the
 * ChannelState that AgentViewModel keeps: the profile card with its invite action, the 团队结构 /
 * 我的返佣 tabs, a member search, the leader tree (ChannelTreeRow) with each open branch's members
 * and paging, the direct members with their own paging, the commission months, days and records,
 * and ChannelRatesDialog for a promotion or a leader's rates. A state cleared by a 401/403 shows
 * only its message.
 */
package app.ui.channel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.model.ChannelLeader
import app.model.ChannelMember
import app.model.ChannelRates
import app.ui.components.AppButton
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.formatPlain
import app.ui.theme.AppTheme
import java.math.BigDecimal

@Composable
internal fun channelContent(
    state: State<ChannelState>,
    onRefresh: () -> Unit,
    onMore: () -> Unit,
    onSelect: (String) -> Unit,
    onExpanded: (Boolean) -> Unit,
    onEditMember: (ChannelMember) -> Unit,
    onEditLeader: (ChannelLeader) -> Unit,
    onSave: (ChannelRates) -> Unit,
    onDismissEditor: () -> Unit,
    onBack: () -> Unit,
    onInvite: () -> Unit,
    isEditable: Boolean,
    onToggleBranch: (String) -> Unit,
    onItemChecked: (String) -> Unit,
    onSyncCount: (String) -> Unit,
    onToggleMonth: (String) -> Unit,
    onToggleDay: (String) -> Unit,
    onLoadMonth: (String) -> Unit,
    onLoadDay: (String, Boolean) -> Unit,
    onCollapse: () -> Unit,
) {
    val s = state.value
    val profile = s.profile
    val isAgent = profile?.role == "AGENT"
    val enabled = !s.loading && !s.busy
    var keyword by remember(s.keyword) { mutableStateOf(s.keyword) }
    Column(Modifier.fillMaxSize()) {
        AppNavBar("渠道管理", onBack = onBack)
        LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("channel-list"), contentPadding = PaddingValues(16.dp)) {
            s.error?.let { error -> item { Line(error); AppButton("重试", onRefresh, size = ButtonSize.Sm) } }
            if (profile == null) return@LazyColumn
            item(key = "profile") {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row { AppText(profile.name.ifBlank { profile.nickname }, Modifier.weight(1f), style = AppTheme.typography.title); AppText(roleName(profile.role)) }
                    Line("已发返佣 ${formatPlain(profile.paid)} · 待发放 ${formatPlain(profile.pending)}")
                    Line("本人点数 ${rateLine(profile.rates)}")
                    Line("渠道成员 ${profile.descendantCount} 人 · 团长 ${profile.leaderCount} 人")
                    if (isEditable) AppButton("邀请好友", onInvite, size = ButtonSize.Sm)
                }
            }
            item(key = "tabs") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppButton("团队结构", { onExpanded(false) }, style = if (s.showCommissions) ButtonStyle.Outline else ButtonStyle.Primary, size = ButtonSize.Sm, enabled = enabled)
                    AppButton("我的返佣", { onExpanded(true) }, style = if (s.showCommissions) ButtonStyle.Primary else ButtonStyle.Outline, size = ButtonSize.Sm, enabled = enabled)
                }
            }
            s.notice?.let { notice -> item(key = "notice") { Line(notice) } }
            if (s.showCommissions) commissions(s, onMore, onToggleMonth, onToggleDay, onLoadMonth, onLoadDay, onCollapse)
            else {
                item(key = "search") {
                    Row {
                        AppTextField(keyword, { keyword = it }, Modifier.weight(1f), placeholder = "请输入昵称或会员编号", testTag = "channel-search-input")
                        AppButton("搜索", { onSelect(keyword) }, size = ButtonSize.Sm, enabled = enabled)
                    }
                }
                // The agent's own entry in the tree is not a branch; a search lists its results flat.
                if (s.keyword.isBlank()) for (leader in s.leaders.filter { isAgent && it.userId != profile.userId }) {
                    val open = leader.id in s.expanded
                    item(key = "leader-${leader.id}") {
                        Column {
                            ChannelTreeRow(leader.name, "${leader.userNo} · ${rateLine(leader.rates)}", "${leader.memberCount} 人", leader.name.take(1), 0, open, onToggle = { onToggleBranch(leader.id) }, onClick = { onToggleBranch(leader.id) }, enabled = enabled, testTag = "channel-leader-${leader.id}")
                            AppButton("编辑返佣点数", { onEditLeader(leader) }, style = ButtonStyle.Text, size = ButtonSize.Sm, enabled = enabled, testTag = "channel-edit-${leader.id}")
                        }
                    }
                    val branch = s.branches[leader.id]
                    if (open) branch?.members.orEmpty().forEach { member(it, 1, isAgent, enabled, onEditMember, "branch-${leader.id}-") }
                    if (open && branch != null && (branch.hasMore || branch.error != null)) item { AppButton(branch.error ?: "加载更多", { onItemChecked(leader.id) }, style = ButtonStyle.Text, size = ButtonSize.Sm) }
                }
                s.members.forEach { member(it, 0, isAgent, enabled, onEditMember, "direct-") }
                if (s.hasMore || s.moreError != null) item { AppButton(s.moreError ?: "加载更多", onMore, style = ButtonStyle.Text, size = ButtonSize.Sm) }
            }
        }
    }
    s.editor?.let { editor -> if (isAgent) ChannelRatesDialog(editor, profile!!.rates, s.saving, s.editError, onSave, onDismissEditor) }
}

private fun LazyListScope.member(member: ChannelMember, depth: Int, isAgent: Boolean, enabled: Boolean, onPromote: (ChannelMember) -> Unit, prefix: String) =
    item(key = prefix + member.id) {
        Column {
            ChannelTreeRow(member.nickname, "${member.userNo} · ${roleName(member.role)}", "累计 ${formatPlain(member.total)}", member.nickname.take(1), depth, enabled = enabled, testTag = "channel-member-${member.id}")
            if (isAgent && member.canPromote) AppButton("设为团长", { onPromote(member) }, style = ButtonStyle.Text, size = ButtonSize.Sm, enabled = enabled, testTag = "channel-promote-${member.id}")
        }
    }

private fun LazyListScope.commissions(
    s: ChannelState, onMore: () -> Unit, onMonth: (String) -> Unit, onDay: (String) -> Unit,
    onMonthRetry: (String) -> Unit, onDayLoad: (String, Boolean) -> Unit, onCollapse: () -> Unit,
) {
    item(key = "commission-title") { Row { AppText("返佣记录", Modifier.weight(1f)); AppButton("收起全部", onCollapse, style = ButtonStyle.Text, size = ButtonSize.Sm, enabled = s.openMonths.isNotEmpty()) } }
    if (!s.busy && s.commissionMonths.isEmpty() && s.error == null) item { Line("暂无返佣记录") }
    for (month in s.commissionMonths) {
        item(key = "month-${month.key}") { AppButton("${month.key} · ${formatPlain(month.amount)} · ${month.count} 笔", { onMonth(month.key) }, style = ButtonStyle.Text, size = ButtonSize.Sm) }
        val days = s.monthDays[month.key]
        if (month.key in s.openMonths) days?.error?.let { error -> item { AppButton(error, { onMonthRetry(month.key) }, style = ButtonStyle.Text, size = ButtonSize.Sm) } }
        if (month.key in s.openMonths) for (day in days?.days.orEmpty()) {
            item(key = "day-${day.key}") { AppButton("${day.key} · ${formatPlain(day.amount)} · ${day.count} 笔", { onDay(day.key) }, style = ButtonStyle.Text, size = ButtonSize.Sm) }
            val records = s.dayRecords[day.key]
            if (day.key in s.openDays) records?.records.orEmpty().forEach { record ->
                item(key = "record-${record.id}") {
                    Line("${categoryName(record.category)} · 会员 ${record.memberId} · ${if (record.status == "PAID") "+" else ""}${formatPlain(record.amount)} ${if (record.status == "PAID") "已发放" else if (record.status == "VOID") "已作废" else "待发放"}")
                }
            }
            if (day.key in s.openDays && records != null && (records.hasMore || records.error != null)) item { AppButton(records.error ?: "加载更多", { onDayLoad(day.key, records.page > 0) }, style = ButtonStyle.Text, size = ButtonSize.Sm) }
        }
    }
    if (s.page > 0 && (s.hasMore || s.moreError != null)) item { AppButton(s.moreError ?: "加载更多", onMore, style = ButtonStyle.Text, size = ButtonSize.Sm) }
}

@Composable
private fun Line(text: String) = AppText(text, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)

private fun roleName(role: String) = when (role) { "AGENT" -> "代理"; "LEADER" -> "团长"; else -> "会员" }

private fun categoryName(category: String) = when (category) { "AD" -> "广告收益返佣"; "TASK" -> "任务收益返佣"; else -> "营销奖励返佣" }

private fun rateLine(rates: ChannelRates) = "广告 ${formatPercentValue(rates.ad)}% · 任务 ${formatPercentValue(rates.task)}% · 营销 ${formatPercentValue(rates.marketing)}%"

/** Basis points as a percentage: 1250 is "12.5". */
internal fun formatPercentValue(bp: Int): String = BigDecimal(bp).movePointLeft(2).stripTrailingZeros().toPlainString()

internal fun formatCentsAsPercent(bp: Int): String = formatPercentValue(bp)

/** A percentage with up to two decimals as basis points (0..10000), or null. */
internal fun parsePercentToBasisPoints(text: String): Int? =
    if (Regex("\\d{1,3}(?:\\.\\d{1,2})?").matches(text)) BigDecimal(text).movePointRight(2).toInt().takeIf { it in 0..10000 } else null

/** The branch's retry or next page: page one again while none loaded, else the next one. */
fun setItemChecked(vm: AgentViewModel, id: String) = vm.addMember(id, more = (vm.uiState.branches[id]?.page ?: 0) > 0)

/** The tree's guides: one vertical line per level and a connector into the row. */
internal fun DrawScope.drawGridLines(depth: Int, color: Color) {
    for (level in 1..depth) drawLine(color, Offset((level * 14).dp.toPx(), 0f), Offset((level * 14).dp.toPx(), size.height), 1.dp.toPx())
    if (depth > 0) drawLine(color, Offset((depth * 14).dp.toPx(), size.height / 2), Offset((depth * 14 + 12).dp.toPx(), size.height / 2), 1.dp.toPx())
}

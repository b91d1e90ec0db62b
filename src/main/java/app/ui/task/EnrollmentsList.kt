/*
 * The enrolments list (参与记录): my task executions filtered by status tabs the server offers,
 * page by page, each record with its status, reward and the way to its detail; a record that may
 * still be abandoned offers its release behind a confirmation. Messages of the view model show
 * through the app's message host.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.task.AdLoader
import app.task.ReleaseState
import app.ui.components.ActionButton
import app.ui.components.AppCard
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.AppViewHeader
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.ConfirmDialog
import app.ui.components.EmptyState
import app.ui.components.FilterRow
import app.ui.components.LocalAppMessage
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.theme.AppTheme
import app.util.DateFormatter

/**
 * Tab labels by position: the index is what onSelectFilter receives and what
 * AdLoader.toQueryString is asked to turn into a status key, so reordering this list changes which
 * status each tab stands for.
 */
private val filterLabels = listOf("全部", "执行中", "待验收", "待补充", "已通过", "未通过")

/**
 * Draws only from the given ReleaseState and reports every user action through the callbacks,
 * keeping no state of its own; the caller decides loading, paging, filtering and the release.
 */
@Composable
internal fun enrollmentsScreenContent(
    state: ReleaseState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectFilter: (Int) -> Unit,
    onRequestCancel: (String) -> Unit,
    onDismissCancelConfirm: () -> Unit,
    onCancel: (String) -> Unit,
    onOpenTasks: () -> Unit,
    onOpenNewFeedback: () -> Unit,
    onConsumeMessage: () -> Unit,
    onOpenRecord: (String) -> Unit,
) {
    val messages = LocalAppMessage.current
    // Keyed on the message text, so each new message is shown once through the app's message host
    // and then handed back through onConsumeMessage.
    LaunchedEffect(state.dialogMessage) {
        state.dialogMessage?.let { messages.show(it); onConsumeMessage() }
    }
    // A tab is offered when the server lists its status among the page's filters; "全部" always.
    val visibleFilters = filterLabels.indices.filter { AdLoader.toQueryString(it).let { key -> key == null || key in state.filterKeys } }
    Column(Modifier.fillMaxSize()) {
        AppViewHeader(title = "参与记录", onBack = onBack, testTag = "enrollments-screen.header")
        FilterRow(filterLabels, state.page, onSelectFilter, Modifier.padding(horizontal = AppTheme.dimens.pagePadding), visibleFilters)
        // The pull-to-refresh indicator follows state.loading, and pulling calls onRefresh.
        RefreshBox(refreshing = state.loading, onRefresh = onRefresh, modifier = Modifier.weight(1f).fillMaxWidth()) {
            ScrollColumn(
                modifier = Modifier.fillMaxSize().padding(AppTheme.dimens.pagePadding),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing),
            ) {
                // At most one placeholder is drawn, in this priority: first load, then a fatal
                // error with a retry, then the empty message; the records below render in every
                // case, so items already loaded stay visible under an error.
                when {
                    state.initialLoading -> AppText("加载中…", color = AppTheme.colors.textMuted)
                    state.fatalError != null -> EmptyState(message = state.fatalError, actionLabel = "重试", onAction = onRefresh)
                    state.items.isEmpty() -> EmptyState(message = "还没有参与记录", actionLabel = "去做任务", onAction = onOpenTasks)
                }
                state.items.forEach { item ->
                    AppCard(onClick = { onOpenRecord(item.id) }, verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            AppText(item.title, modifier = Modifier.weight(1f), style = AppTheme.typography.title)
                            AppTag(item.statusText)
                        }
                        // Record id, then the start time only when startAt is set, then the
                        // reward: with id 42, no start time and a reward of 5 it reads "记录 42 · 奖励
                        // 5".
                        AppText("记录 ${item.id}" + (item.startAt?.let { " · ${DateFormatter.format(it)}" } ?: "") + " · 奖励 ${item.rewardAmount}", color = AppTheme.colors.textMuted)
                        // The button only raises the request; the confirmation below appears once
                        // state.enrollmentId is non-null.
                        if (item.canAbandon) {
                            ActionButton("放弃执行", { onRequestCancel(item.id) }, variant = ButtonVariant.Outline, size = ButtonSize.Sm, testTag = "enrollments-screen.release")
                        }
                    }
                }
                // The paging footer and the feedback link appear only once there is at least one
                // record, so an empty or failed first load shows just the placeholder.
                if (state.items.isNotEmpty()) {
                    PaginationFooter(state.hasMore, state.loadingMore, state.notice, state.serverPage, onLoadMore)
                    ActionButton("问题反馈", onOpenNewFeedback, variant = ButtonVariant.Text, size = ButtonSize.Sm, testTag = null)
                }
            }
        }
    }
    // Read into a local so the confirm lambda captures a non-null id; the dialog's loading
    // indicator follows state.releasing.
    val target = state.enrollmentId
    if (target != null) {
        ConfirmDialog(
            title = "放弃本次执行？",
            message = "放弃后释放名额，同一批次不可重新领取。",
            onConfirm = { onCancel(target) },
            onDismiss = onDismissCancelConfirm,
            confirmText = "确认放弃",
            danger = true,
            loading = state.releasing,
        )
    }
}

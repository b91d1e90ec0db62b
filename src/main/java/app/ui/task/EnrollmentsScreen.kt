/*
 * Renders the participation-record list and a single record's detail view from state objects
 * passed in, sending every user action out through callbacks instead of changing that state here.
 * The list screen stacks a header, optional status tabs and a pull-to-refresh area. That area
 * switches between a loading placeholder, an error view and a lazy list with a pagination footer.
 * A cancel dialog appears whenever the state names a target record. The detail screen keeps its
 * own UI flags and scroll anchor, and hands a shared body-plus-footer layout lambda to
 * TaskExecutionContent when an execution exists. Small helpers map tab indices to status codes and
 * statuses to tag colours, shorten IDs and test whether an accept deadline is still ahead.
 */
package app.ui.task

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.api.ApiClient
import app.config.AppInfo
import app.model.EnrollmentItem
import app.model.EnrollmentReceipt
import app.ui.components.AppBottomSheet
import app.ui.components.AppCard
import app.ui.components.AppColor
import app.ui.components.AppHeader
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.ConfirmDialog
import app.ui.components.DividerHelper
import app.ui.components.EmptyState
import app.ui.components.FilterTabs
import app.ui.components.ImageSource
import app.ui.components.LabeledValue
import app.ui.components.LoadingPlaceholder
import app.ui.components.LocalToaster
import app.ui.components.PrimaryButton
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.components.formatAmount
import app.ui.components.pageWidth
import app.ui.components.stableItemKey
import app.theme.AppDimens
import app.ui.theme.AppTheme
import app.util.DateFormatter
import kotlinx.coroutines.launch

/**
 * Tab labels in index order; the label at index i filters by the status code at the same index in
 * statusForFilter, so both lists must keep the same length and order.
 */
private val filterLabels = listOf("全部", "执行中", "待验收", "待补充", "已通过", "未通过")

@Composable
fun EnrollmentsScreen(
    state: EnrollmentsState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectFilter: (Int) -> Unit,
    onRequestCancel: (EnrollmentItem) -> Unit,
    onDismissCancelConfirm: () -> Unit,
    onCancel: (String) -> Unit,
    onOpenTasks: () -> Unit,
    onOpenFeedback: () -> Unit,
    onConsumeMessage: () -> Unit,
    client: ApiClient? = null,
    modifier: Modifier = Modifier,
    onSearch: (String) -> Unit = {},
) {
    val colors = AppTheme.colors
    val listState = rememberLazyListState()
    val enrollments = state.items
    // The filter block is shown only when at least one tab's status code appears in
    // state.statusOptions; otherwise the tabs and their spacers are skipped entirely.
    val hasActiveFilter = filterLabels.indices.any { index -> state.statusOptions.contains(statusForFilter(index)) }
    val toaster = LocalToaster.current

    // 消费消息，提示后清除
    LaunchedEffect(state.messageRes) {
        state.messageRes?.let { msg ->
            toaster.show(msg)
            onConsumeMessage()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppHeader(
            title = "参与记录",
            onBack = onBack,
            testTag = "enrollments-screen.enrollments-screen.header",
        )
        if (hasActiveFilter) {
            Spacer(Modifier.height(AppTheme.dimens.pagePaddingTop))
            // Only indices whose status is offered are passed as visible, while FilterTabs still
            // receives every label; for example, statusOptions holding "IN_PROGRESS" and
            // "APPROVED" gives [1, 4].
            val visibleFilters = filterLabels.indices.filter { state.statusOptions.contains(statusForFilter(it)) }
            FilterTabs(
                filterLabels,
                state.selectedFilter,
                onSelectFilter,
                Modifier.pageWidth().padding(
                    start = AppTheme.dimens.pagePadding,
                    end = AppTheme.dimens.pagePaddingEnd,
                ),
                visibleFilters,
            )
            Spacer(Modifier.height(AppDimens.spacingSmall))
        }
        // Top padding applies only when the filter block is absent, because that block already
        // adds pagePaddingTop through its own spacer.
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = if (hasActiveFilter) 0.dp else AppTheme.dimens.pagePaddingTop),
        ) {
            // Branch order matters: loading wins first, and the error view replaces the list only
            // when there are no items, so a failed refresh keeps any records already loaded on
            // screen.
            if (state.loading) {
                Column(
                    Modifier.pageWidth().padding(
                        start = AppTheme.dimens.pagePadding,
                        end = AppTheme.dimens.pagePaddingEnd,
                    ),
                ) {
                    LoadingPlaceholder(ImageSource.Record)
                }
            } else if (state.errorMessage != null && state.items.isEmpty()) {
                EmptyState(message = state.errorMessage, onRetry = onRefresh, modifier = Modifier.fillMaxSize())
            } else {
                LazyColumn(
                    modifier = Modifier.pageWidth().navigationBarsPadding(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = AppTheme.dimens.pagePadding,
                        end = AppTheme.dimens.pagePaddingEnd,
                        bottom = AppTheme.dimens.pagePaddingBottom,
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing),
                ) {
                    // The empty page is emitted as a list item, so it sits inside the same padded,
                    // refreshable list rather than replacing it.
                    if (enrollments.isEmpty()) {
                        item { EnrollmentEmptyPage(state = state, onOpenTasks = onOpenTasks) }
                    } else {
                        itemsIndexed(
                            items = enrollments,
                            key = { index, enrollment -> stableItemKey(enrollment.id, index) },
                        ) { _, item ->
                            EnrollmentRecord(
                                enrollment = item,
                                onClick = { onSearch(item.id) },
                            )
                        }
                    }
                    // The footer appears when records exist or another page is available, so an
                    // empty first page with hasNext still offers loading more; its fixed key keeps
                    // it apart from the record keys.
                    if (state.items.isNotEmpty() || state.hasNext) {
                        item(key = "pagination") {
                            PaginationFooter(
                                state = state,
                                onLoadMore = onLoadMore,
                            )
                        }
                    }
                }
            }
        }
    }

    // 确认放弃执行弹窗
    val cancelTarget = state.cancelConfirmEnrollment
    // The dialog is driven entirely by state.cancelConfirmEnrollment: confirming sends only the
    // record id to onCancel, dismissing calls onDismissCancelConfirm, and destructive styling is
    // used only when cancelConfirmReviewing is true.
    if (cancelTarget != null) {
        val isReviewing = state.cancelConfirmReviewing
        ConfirmDialog(
            title = "放弃本次执行？",
            message = "放弃后释放名额，同一批次不可重新领取。",
            onConfirm = { onCancel(cancelTarget.id) },
            onDismiss = onDismissCancelConfirm,
            confirmText = "确认放弃",
            dismissable = true,
            destructive = isReviewing,
        ) {
            LabeledValue("任务", cancelTarget.taskTitle, bold = true)
            // The reward line is added only for a positive amount, so a zero or negative reward
            // shows the task title alone.
            if (cancelTarget.taskRewardAmount > 0) {
                LabeledValue(
                    "任务奖励",
                    "${formatAmount(cancelTarget.taskRewardAmount, cancelTarget.taskRewardCurrency)} ${AppInfo.rewardUnit()}",
                )
            }
        }
    }
}

/**
 * One tappable card per record: a title with a status tag, the record id beside its creation time,
 * the acceptance mode with the reward, and a "view details" hint.
 */
@Composable
private fun EnrollmentRecord(
    enrollment: EnrollmentItem,
    onClick: () -> Unit,
) {
    AppCard(
        onClick = onClick,
        testTag = "enrollments-screen.enrollment-record.card",
        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppDimens.spacingSmall),
            verticalAlignment = Alignment.Top,
        ) {
            AppText(
                text = enrollment.taskTitle,
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.text,
                style = AppTheme.typography.title,
            )
            // "ENROLLED" gets a fixed local label; every other status shows the statusName
            // supplied with the item.
            AppTag(
                text = if (enrollment.status == "ENROLLED") "待执行" else enrollment.statusName,
                color = enrollmentStatusColor(enrollment),
                testTag = "enrollments-screen.enrollment-record.tag",
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppDimens.spacingSmall),
        ) {
            AppText(
                text = "记录 ${enrollment.id}",
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.textMuted,
                style = AppTheme.typography.body,
            )
            AppText(
                text = formatDateTime(enrollment.createdAt),
                modifier = Modifier.weight(1f),
                color = AppTheme.colors.textMuted,
                textAlign = TextAlign.End,
                style = AppTheme.typography.body,
            )
        }
        // Any acceptanceMode other than exactly "MANUAL" is shown as automatic acceptance.
        val modeText = if (enrollment.acceptanceMode == "MANUAL") "人工验收" else "自动验收"
        AppText(
            text = "$modeText · ${formatAmount(enrollment.taskRewardAmount, enrollment.taskRewardCurrency)} ${AppInfo.rewardUnit()}",
            color = AppTheme.colors.textMuted,
            style = AppTheme.typography.body,
        )
        DividerHelper()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                text = "查看详情",
                color = AppTheme.colors.accent,
                style = AppTheme.typography.body,
            )
            AppIcon(
                icon = AppIcons.chevronRight(),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = AppTheme.colors.accent,
            )
        }
    }
}

// 执行中且领取截止时间未过时返回 true；截止时间无法解析时视为未过
fun EnrollmentItem.isDeadlinePending(currentTimeMs: Long = System.currentTimeMillis()): Boolean {
    if (status != "IN_PROGRESS") return false
    if (execution?.canceled == true) return false
    // An execution that exists but is not accepted returns false. When there is no execution at
    // all, the check falls through to the enrolledAt time.
    if (execution != null && !execution.accepted) return false
    // Uses the execution's acceptDeadlineUtc when present, otherwise enrolledAt. Strictly later
    // wins: a deadline of 1000 ms checked at 999 ms gives true, and checked at 1000 ms gives
    // false.
    val deadline = DateFormatter.parseInstant(execution?.acceptDeadlineUtc ?: enrolledAt) ?: return true
    return deadline.toEpochMilli() > currentTimeMs
}

// ── 执行详情 ──

@Composable
fun EnrollmentDetailScreen(
    state: EnrollmentDetailState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    client: ApiClient? = null,
    modifier: Modifier = Modifier,
    onRequestCancel: (String) -> Unit = {},
    onDismissCancelConfirm: () -> Unit = {},
    currentTimeMs: Long = System.currentTimeMillis(),
    onCancel: (String) -> Unit = {},
    formState: ApplicationFormState? = null,
    onOpenTasks: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    // 放弃确认弹窗状态
    var showCancelConfirm by remember { mutableStateOf(false) }
    // 查看要求状态
    var showRequirementSheet by remember(state.enrollment?.id) { mutableStateOf(false) }
    // 滚动状态
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // Holds the scroll column's top edge in root coordinates, refreshed by onGloballyPositioned in
    // detailLayout and read when scrolling to a target.
    var scrollAnchorTop by remember { mutableStateOf(0f) }

    // ── 查看要求底部弹窗 ──
    // 从 execution 的 task 数据中取要求信息
    val task = state.enrollment?.execution?.task

    // The sheet opens only while a task is available; onViewRequirements also refuses to set the
    // flag without one.
    if (showRequirementSheet && task != null) {
        AppBottomSheet(
            onDismiss = { showRequirementSheet = false },
            title = "本次参与要求",
        ) {
            AppText(
                text = task.title,
                color = colors.text,
                style = AppTheme.typography.title,
            )
            TaskTypeDetailsContent(task)
            // Blank description or requirement text is skipped so the sheet shows no empty rows;
            // description may be null, while requirement is checked only for blankness.
            val description = task.description?.takeUnless { it.isBlank() }
            if (description != null) {
                AppText(
                    text = description,
                    color = colors.textMuted,
                    style = AppTheme.typography.bodySmall,
                )
            }
            val requirement = task.requirement.takeUnless { it.isBlank() }
            if (requirement != null) {
                AppText(
                    text = requirement,
                    color = colors.textMuted,
                    style = AppTheme.typography.bodySmall,
                )
            }
        }
    }

    // ── 放弃确认弹窗 ──
    if (showCancelConfirm) {
        // Confirming hides the dialog first and then calls onCancel with the enrollment id, doing
        // nothing further when no enrollment is loaded.
        ConfirmDialog(
            title = "放弃执行",
            message = "放弃后释放名额，同一批次不可重新领取，是否继续？",
            onConfirm = {
                showCancelConfirm = false
                state.enrollment?.id?.let(onCancel)
            },
            onDismiss = { showCancelConfirm = false },
            confirmText = "放弃执行",
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppHeader(
            title = "参与详情",
            onBack = onBack,
            testTag = "enrollments-screen.enrollment-detail-screen.header",
        )
        // Loading, then an error with no record, then a loaded record; when none applies, only the
        // header is drawn.
        if (state.loading) {
            Column(Modifier.pageWidth().padding(AppTheme.dimens.pagePadding)) {
                LoadingPlaceholder(ImageSource.Detail)
            }
        } else if (state.errorMessage != null && state.enrollment == null) {
            ScrollColumn {
                EmptyState(
                    message = state.errorMessage,
                    onRetry = onRetry,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        } else if (state.enrollment != null) {
            val enrollment = state.enrollment
            val execution = enrollment.execution
            // Shared by the body and the footer; it does nothing when the execution carries no
            // task.
            val onViewRequirements: () -> Unit = {
                if (task != null) {
                    showRequirementSheet = true
                }
            }
            // 详情布局：可滚动主体 + 底部操作栏
            val detailLayout: @Composable (body: @Composable () -> Unit, footer: @Composable () -> Unit) -> Unit =
                { body, footer ->
                    ScrollColumn(
                        modifier = Modifier
                            .weight(1f)
                            .onGloballyPositioned { scrollAnchorTop = it.boundsInRoot().top }
                            .padding(
                                start = AppTheme.dimens.pagePadding,
                                end = AppTheme.dimens.pagePaddingEnd,
                            ),
                        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.sectionSpacing),
                        scrollState = scrollState,
                    ) {
                        // The caller's body slot goes into EnrollmentDetailBody inside the
                        // weighted scroll column, while footer() is called after that column, so
                        // the footer stays pinned below the scrolling area.
                        EnrollmentDetailBody(
                            enrollment = enrollment,
                            state = state,
                            body = body,
                            execution = execution,
                            client = client,
                            onViewRequirements = onViewRequirements,
                            currentTimeMs = currentTimeMs,
                            onRetry = onRetry,
                            onRequestAbandon = { showCancelConfirm = true },
                        )
                    }
                    footer()
                }
            // With an execution, TaskExecutionContent receives the layout, the footer and the
            // scroll callback; without one, a minimal layout offers only a review notice and a
            // refresh button.
            if (execution != null) {
                TaskExecutionContent(
                    enrollment.id,
                    execution,
                    client,
                    onRetry,
                    enrollment.acceptanceMode,
                    formState,
                    onOpenTasks,
                    { ExecutionFooter(execution, onCancel, onViewRequirements) },
                    { targetTop: Float ->
                        coroutineScope.launch {
                            // Scrolls by the gap between the target's top and the anchor: with the
                            // anchor at 200 px, a target at 650 px and a current scroll of 300 px,
                            // it animates to 750.
                            scrollState.animateScrollTo(scrollState.value + (targetTop - scrollAnchorTop).toInt())
                        }
                    },
                    detailLayout,
                )
            } else {
                detailLayout(
                    {
                        // Only the pending-review status gets a notice; other statuses without an
                        // execution show an empty body above the refresh footer.
                        if (enrollment.status == "PENDING_REVIEW") {
                            NoticeBanner("报名资料等待审核，通过后才可执行。")
                        }
                    },
                    {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(colors.bottomBar)
                                .navigationBarsPadding()
                                .padding(AppTheme.dimens.pagePadding),
                        ) {
                            // The footer button just reruns onRetry to reload the detail state.
                            PrimaryButton("刷新验收进度", onRetry)
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun ReceiptRow(receipt: EnrollmentReceipt) {
    // One success flag drives the icon, its tint and the tag text and colour together, so the
    // three always agree.
    val isOk = receipt.success
    val rowBackground = AppTheme.colors.surface
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = rowBackground, shape = RoundedCornerShape(AppDimens.radius))
            .padding(AppDimens.spacingSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val icon = if (isOk) AppIcons.check() else AppIcons.close()
        val iconTint = if (isOk) AppTheme.colors.success else AppTheme.colors.danger
        AppIcon(
            icon = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = iconTint,
        )
        Spacer(Modifier.width(AppDimens.spacingTiny))
        AppText(
            text = abbreviateId(receipt.id),
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.textSecondary,
            style = AppTheme.typography.caption,
        )
        AppTag(
            text = if (isOk) "结果成功" else "结果失败",
            color = if (isOk) AppColor.Success else AppColor.Danger,
            testTag = "enrollments-screen.receipt-row.tag",
        )
    }
}

/**
 * Shortens only when it actually saves length: the defaults give 9 + 1 + 4 = 14 characters, so a
 * 20-character id becomes its first 9, an ellipsis and its last 4, while ids of 14 characters or
 * fewer come back unchanged.
 */
fun abbreviateId(id: String, prefixLen: Int = 9, suffixLen: Int = 4): String =
    if (id.length > prefixLen + suffixLen + 1) {
        "${id.take(prefixLen)}…${id.takeLast(suffixLen)}"
    } else {
        id
    }

/**
 * 颜色：已通过=Success，已拒绝=Danger，待审核/待执行/已提交/已退回=Brand，其余=Muted。
 */
private fun enrollmentStatusColor(enrollment: EnrollmentItem): AppColor = when (enrollment.status) {
    "APPROVED" -> AppColor.Success
    "REJECTED", "ENROLLMENT_REJECTED" -> AppColor.Danger
    "PENDING_REVIEW", "ENROLLED", "SUBMITTED", "RETURNED" -> AppColor.Brand
    else -> AppColor.Muted
}

// 筛选项下标对应的状态码，"全部" 为 null
private fun statusForFilter(index: Int): String? =
    listOf(null, "IN_PROGRESS", "SUBMITTED", "RETURNED", "APPROVED", "REJECTED").getOrNull(index)

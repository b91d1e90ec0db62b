/*
 * Renders the task list screen from a hoisted TaskListState and reports every user action through
 * callbacks, so the composables here hold no task data of their own. TaskListScreen chooses
 * between a first-load spinner, a first-load error and a lazy list, and the flags on the state
 * decide which list sections appear. The list is built from TaskStatistics, a row of
 * SystemTaskShortcut tiles, an optional entry card and one TaskCard per task. TaskCard reads its
 * timing labels through the TaskItem extensions at the end of the file, and taskStatusTone picks
 * the colour of its status tag.
 */
package app.ui.task

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.config.CurrencyUnit
import app.model.BlockKind
import app.model.BrandStyle
import app.model.headerPage
import app.model.TaskItem
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppColorRole
import app.ui.components.AppIconButton
import app.ui.components.AppLoadingBlock
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.EmptyState
import app.ui.components.EntryCard
import app.ui.components.ErrorState
import app.ui.components.IconTile
import app.ui.components.LocalAppMessage
import app.ui.components.RefreshBox
import app.ui.components.SectionHeader
import app.ui.components.TaskTypeTabs
import app.ui.components.appClickable
import app.ui.components.TileButton
import app.ui.components.contentWidth as contentMaxWidth
import app.ui.components.formatAmount
import app.ui.components.formatTimeRange
import app.ui.components.indexedKey
import app.theme.AppDimens
import app.ui.LocalBrandStyle
import app.ui.theme.AppTheme
import app.util.DateFormatter

/**
 * Keeps lifecycle, message and paging side effects inside the composition, so the caller only
 * supplies state and callbacks. onWatchVideo defaults to onPlayReward, so without an override the
 * video shortcut runs the reward callback.
 */
@Composable
fun TaskListScreen(
    state: TaskListState,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onOpenTask: (String) -> Unit,
    onOpenEnrollments: () -> Unit,
    onRetry: () -> Unit,
    onOpenSignIn: () -> Unit,
    onSign: () -> Unit,
    onOpenReading: () -> Unit,
    onOpenInvite: () -> Unit,
    onPlayReward: () -> Unit,
    onConsumeMessage: () -> Unit,
    modifier: Modifier = Modifier,
    onResume: () -> Unit = {},
    onWatchVideo: () -> Unit = onPlayReward,
    onSearch: (() -> Unit)? = null,
    onOpenMoney: () -> Unit = {},
    onOpenCoupon: () -> Unit = {},
    onSearchSubmit: (String) -> Unit = { onOpenEnrollments() },
    onSelectTaskType: (String) -> Unit = {},
    onBack: (() -> Unit)? = null,
    onOpenWallet: () -> Unit = {},
    showBanner: Boolean = false,
    interestCount: Int? = null,
    onSubscribe: () -> Unit = {},
) {
    // Reads the list spacing from the "task" page of the brand style, falling back to the header
    // page's item_gap value, and wraps the number as Dp for the LazyColumn arrangement.
    val itemGap = Dp(
        (LocalBrandStyle.current ?: BrandStyle.DEFAULT).getPage("task")
            .dimension("item_gap", LocalBrandStyle.current.headerPage.dimen("item_gap"))
    )
    AppTheme.colors
    val listState = rememberLazyListState()
    val messageState = LocalAppMessage.current
    // The flag is saveable, so it survives recreation: after a rotation it is already false, and
    // the resume that follows calls onResume instead of being treated as the first display.
    var isFirstResume by rememberSaveable { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner removes the old observer and registers a fresh
    // one; onDispose removes it when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        // The first resume is the initial display; only later resumes trigger the callback.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (isFirstResume) {
                    isFirstResume = false
                } else {
                    onResume()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Reruns only when the message value changes. Each non-null message is shown once and then
    // handed back through onConsumeMessage so the state can clear it.
    LaunchedEffect(state.message) {
        val message = state.message
        if (message != null) {
            messageState.show(message)
            onConsumeMessage()
        }
    }
    Column(
        modifier = modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val config = LocalBrandStyle.current ?: BrandStyle.DEFAULT
        // The search action appears both as a menu entry and as an icon button, and only when
        // onSearch is non-null; the enrollments button is always present.
        AppNavBar(
            title = config.getPage("task").readString("title"),
            subtitle = config.getPage("task").readString("subtitle"),
            onBack = onBack,
            menus = onSearch?.let { mapOf("search" to it) }.orEmpty(),
        ) {
            if (onSearch != null) {
                AppIconButton(AppIcons.Search, "搜索任务", onSearch)
            }
            AppIconButton(AppIcons.Enrollments, "我的报名", onOpenEnrollments)
        }
        // Both the card and its button call onSubscribe, so a tap anywhere on the banner
        // subscribes.
        if (showBanner) {
            AppCard(
                modifier = Modifier.contentMaxWidth().fillMaxWidth()
                    .padding(horizontal = AppTheme.spacing.pageStart, vertical = 8.dp),
                onClick = onSubscribe,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconTile(AppIcons.Reading)
                    Column(modifier = Modifier.weight(1f)) {
                        AppText(text = "阅读订阅", style = AppTheme.typography.titleSmall)
                        // A null count shows the generic prompt; a count of 3 builds "挑3类喜欢的内容".
                        AppText(
                            text = interestCount?.let { "挑" + it + "类喜欢的内容" } ?: "挑挑你喜欢的内容",
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.typography.bodySmall,
                        )
                    }
                    AppButton(text = "去订阅", onClick = onSubscribe, size = ButtonSize.Sm)
                }
            }
        }
        RefreshBox(
            refreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // The full-screen spinner and error replace the list only before the first successful
            // load. Once hasLoaded is true the list always renders, and later loading or errors
            // show as items inside it.
            if (state.isLoading && !state.hasLoaded) {
                Column(
                    modifier = Modifier.contentMaxWidth().padding(
                        start = AppTheme.spacing.pageStart,
                        top = AppTheme.spacing.pageVertical,
                        end = AppTheme.spacing.pageEnd,
                        bottom = AppTheme.spacing.pageVertical,
                    ),
                ) {
                    AppLoadingBlock()
                }
            } else if (state.error != null && !state.hasLoaded) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    ErrorState(message = state.error, onRetry = onRetry)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.contentMaxWidth().fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = AppTheme.spacing.pageStart,
                        top = AppTheme.spacing.pageVertical,
                        end = AppTheme.spacing.pageEnd,
                        bottom = AppTheme.spacing.pageBottom,
                    ),
                    verticalArrangement = Arrangement.spacedBy(itemGap),
                ) {
                    // Statistics and the system shortcuts are not gated on any flag, so they
                    // appear even when the task block is disabled.
                    item(key = "task-statistics") {
                        TaskStatistics(state, onOpenRecords = onOpenEnrollments, onOpenWallet = onOpenWallet)
                    }
                    item(key = "system-tasks") {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(AppDimens.spaceSmall),
                        ) {
                            // Each entry gets an equal weight, so the shortcuts split the row
                            // width evenly whatever their number.
                            state.systemEntries(
                                onOpenCoupon = onOpenCoupon,
                                onOpenSignIn = onOpenSignIn,
                                onOpenInvite = onOpenInvite,
                                onOpenReading = onOpenReading,
                                onWatchVideo = onWatchVideo,
                            ).forEach { entry ->
                                SystemTaskShortcut(entry, Modifier.weight(1f))
                            }
                        }
                    }
                    // The money entry is gated on the Gift flag, not on the Task flag.
                    if (state.flags.isEnabled(BlockKind.Gift)) {
                        item(key = "money-entry") {
                            TaskEntryCard(onClick = onOpenMoney)
                        }
                    }
                    val flags = state.flags
                    if (flags.isEnabled(BlockKind.Task) && state.taskTypes.isNotEmpty()) {
                        item(key = "task-types") {
                            TaskTypeTabs(types = state.taskTypes, selected = state.selectedType, onSelect = onSelectTaskType)
                        }
                    }
                    // Inline loading takes precedence over an inline error, and the error item
                    // appears only when no tasks are held. While a reload runs with tasks present,
                    // the spinner and the existing cards render together.
                    if (state.flags.isEnabled(BlockKind.Task) && state.isLoading) {
                        item(key = "tasks-loading") {
                            AppLoadingBlock()
                        }
                    } else if (state.flags.isEnabled(BlockKind.Task) && state.error != null && state.tasks.isEmpty()) {
                        item(key = "tasks-error") {
                            ErrorState(message = state.error, onRetry = onRetry)
                        }
                    }
                    if (state.flags.isEnabled(BlockKind.Task) && state.tasks.isNotEmpty()) {
                        item(key = "group-tasks") {
                            SectionHeader(title = "全部任务")
                        }
                        // Keys come from indexedKey with both the task id and its position, so two
                        // tasks sharing an id still get distinct keys.
                        itemsIndexed(
                            state.tasks,
                            key = { index, task -> indexedKey(task.id, index) },
                        ) { _, task ->
                            TaskCard(task = task, onClick = { onOpenTask(task.id) })
                        }
                        // The trailing item is composed only when scrolled into view or
                        // prefetched. The effect is keyed on the task count, so each new list size
                        // triggers one onLoadMore, and a page that adds nothing does not trigger
                        // another while the item stays composed.
                        item {
                            // Reaching the end of the list requests the next page.
                            LaunchedEffect(state.tasks.size) { onLoadMore() }
                        }
                    }
                    // The empty message needs all four conditions. With 0 tasks and isLoading true
                    // the spinner shows instead, and with an error the error item shows instead.
                    if (state.flags.isEnabled(BlockKind.Task) && !state.isLoading && state.error == null && state.tasks.isEmpty()) {
                        item(key = "empty-tasks") {
                            EmptyState(message = "暂无任务")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows three counters in one card. A counter whose data is not ready shows a dash rather than
 * zero, and the first two also show a dash when the task block is disabled.
 */
@Composable
fun TaskStatistics(state: TaskListState, onOpenRecords: () -> Unit, onOpenWallet: () -> Unit) {
    val colors = AppTheme.colors
    val taskEnabled = state.flags.isEnabled(BlockKind.Task)
    // Example: tasks disabled and the wallet loaded gives "—", "—" and the formatted todayAmount;
    // the third value never depends on the task flag.
    val items = listOf(
        (if (taskEnabled && state.enrollmentsLoaded) state.enrollmentTotal.toString() else "—") to "参与记录",
        (if (!taskEnabled || state.awaitingReward == null) "—" else state.awaitingReward.toString()) to "待验收",
        (if (!state.isWalletLoaded) "—" else formatAmount(state.wallet.todayAmount)) to "今日" + CurrencyUnit.symbol(),
    )
    AppCard(
        contentPadding = PaddingValues(vertical = AppDimens.spaceMedium),
        testTag = "task-list-screen.task-statistics.card",
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The first two columns open the records screen, and they are disabled together with
            // the task block.
            items.forEachIndexed { index, (value, label) ->
                Column(
                    modifier = Modifier.weight(1f)
                        // The third entry opens the wallet and stays clickable when tasks are disabled.
                        .appClickable(
                            onClick = if (index == 2) onOpenWallet else onOpenRecords,
                            enabled = index == 2 || taskEnabled,
                        )
                        .heightIn(min = AppDimens.touchMinHeight)
                        .padding(horizontal = AppDimens.spaceSmall),
                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AppText(
                        text = value,
                        color = colors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTheme.typography.numberMedium,
                    )
                    AppText(
                        text = label,
                        color = colors.textSecondary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTheme.typography.caption,
                    )
                }
                // Dividers go only between columns, so three items produce two dividers.
                if (index < items.lastIndex) {
                    Box(modifier = Modifier.width(1.dp).height(AppDimens.dividerHeight).background(colors.divider))
                }
            }
        }
    }
}

/**
 * Maps one system entry to a branded tile. Screen readers get the title, description and status
 * joined into a single content description, not only the visible label.
 */
@Composable
private fun SystemTaskShortcut(entry: SystemEntry, modifier: Modifier = Modifier) {
    TileButton(
        label = entry.title,
        icon = entry.icon,
        iconTint = AppTheme.colors.brand,
        tint = AppTheme.colors.brandContainer,
        onClick = entry.onClick,
        modifier = modifier.semantics { contentDescription = "${entry.title}，${entry.description}，${entry.status}" },
    )
}

/**
 * Lays out a task as a name and time block, a divider, a tag column beside an optional deadline
 * column, and an optional review remark.
 */
@Composable
fun TaskCard(task: TaskItem, onClick: () -> Unit, modifier: Modifier = Modifier, selected: Boolean = false) {
    val colors = AppTheme.colors
    AppCard(
        modifier = modifier,
        onClick = onClick,
        testTag = "task-list-screen.task-card.card",
        verticalArrangement = Arrangement.spacedBy(AppDimens.spaceMedium),
    ) {
        // The title width is capped to the measured available width, so a long name wraps to two
        // lines and then ellipsizes instead of widening the card.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(AppDimens.spaceSmall)) {
                AppText(
                    text = task.name,
                    modifier = Modifier.widthIn(max = this@BoxWithConstraints.maxWidth),
                    color = colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = AppTheme.typography.titleSmall,
                )
                AppText(
                    text = task.getTimeRange(),
                    color = colors.textSecondary,
                    style = AppTheme.typography.bodySmall,
                )
            }
        }
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.border))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(AppDimens.spaceMedium),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppDimens.spaceSmall),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only verifyMode "PROVIDER" selects the automatic label; any other value,
                // including an unknown one, gets the manual-review label.
                AppTag(
                    text = if (task.verifyMode == "PROVIDER") "自动验收" else "人工审核",
                    color = AppColorRole.Muted,
                    testTag = "task-list-screen.task-card.tag",
                )
                // Tasks still open for enrollment show no status tag; every other state shows
                // statusText coloured by taskStatusTone.
                if (task.enrollState != "available") {
                    AppTag(
                        text = task.statusText,
                        color = taskStatusTone(task),
                        testTag = "task-list-screen.task-card.tag-2",
                    )
                }
                // Falls back in order: a non-blank title, then a non-blank description, then
                // taskType, and rewardText only when taskType is blank. Example: title "  ",
                // description null and taskType "" display rewardText.
                AppText(
                    text = task.title.takeIf { !it.isBlank() }
                        ?: task.description?.takeIf { !it.isBlank() }
                        ?: task.taskType.ifBlank { task.rewardText },
                    color = colors.textSecondary,
                    style = AppTheme.typography.bodySmall,
                )
            }
            // A null deadline drops the right-hand column entirely, and the tag column's weight
            // lets it take the full row.
            val deadline = task.deadlineText()
            if (deadline != null) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(AppDimens.spaceSmall),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Label before the first space, date after it
                    AppText(
                        text = deadline.substringBefore(' '),
                        color = colors.textSecondary,
                        textAlign = TextAlign.End,
                        style = AppTheme.typography.bodySmall,
                    )
                    // Split at the first space only, so a formatted date that itself contains
                    // spaces stays whole on the second line. Without any space, the first line
                    // holds the whole text and this line is empty.
                    AppText(
                        text = deadline.substringAfter(' ', ""),
                        color = colors.textSecondary,
                        textAlign = TextAlign.End,
                        style = AppTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Appears only for an enrollment with a non-blank remark, and turns the danger colour when
        // the enrollment status is RETURNED or ENROLLMENT_REJECTED.
        task.enrollment?.remark?.takeIf { !it.isBlank() }?.let { remark ->
            AppText(
                text = "报名审核意见：$remark",
                color = if (task.enrollment?.status in listOf("RETURNED", "ENROLLMENT_REJECTED")) colors.danger else colors.textSecondary,
                style = AppTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun TaskEntryCard(onClick: () -> Unit) {
    EntryCard(onClick = onClick)
}

/**
 * Maps enrollState to a tag colour role; any value not listed, including null, falls to Muted.
 */
private fun taskStatusTone(task: TaskItem): AppColorRole = when (task.enrollState) {
    "enrolled", "available" -> AppColorRole.Brand
    "rewarded" -> AppColorRole.Success
    "rejected" -> AppColorRole.Danger
    else -> AppColorRole.Muted
}

/**
 * A batch deadline wins over the enrollment deadline, and its label depends on whether
 * currentBatch is set. The enrollment deadline is used only when enrollMode is "APPLICATION". Each
 * result is a label, one space and the formatted date, which is the layout TaskCard relies on when
 * it splits the text.
 */
fun TaskItem.deadlineText(): String? {
    batchDeadline?.let { deadline ->
        return (if (currentBatch != null) "本批截止" else "最近批次截止") + " " + formatText(deadline)
    }
    enrollDeadline?.takeIf { enrollMode == "APPLICATION" }?.let { deadline ->
        return "报名截止 " + formatText(deadline)
    }
    return null
}

/**
 * Delegates to formatTimeRange with both ends of the task's time window.
 */
fun TaskItem.getTimeRange(): String {
    return formatTimeRange(startTime, endTime)
}

/**
 * Every deadline passes through DateFormatter, so both deadline branches share one date format.
 */
private fun formatText(s: String): String = DateFormatter.format(s)

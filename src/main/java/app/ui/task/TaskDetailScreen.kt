/*
 * Shows the detail page of one task from a hoisted TaskDetailUiState and turns each user action
 * into one of the caller's callbacks. TaskDetailScreen itself keeps only presentation flags: the
 * enrollment form, the execution sheet, the share dialog and whether the delivery help is
 * expanded. It shows either the full-screen EnrollmentForm or the normal page (nav bar, loading,
 * error or content, then ActionBar), and then layers up to three bottom sheets on top. TaskHero,
 * TaskInfoSection and TaskDelivery build the content sections; spacing, titles and section style
 * come from LocalUiConfig under the "task_detail" screen. ActionBar picks its button from
 * displayStatus and enrollMode, and taskStatusMessage writes the footnote for every other status.
 */
package app.ui.task

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.ad.app.R

import app.ui.components.AppBarWidth
import app.ui.components.AppBottomSheet
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.DividerHelper
import app.ui.components.ConfiguredIcon
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppLoadingBlock
import app.ui.components.AppText
import app.ui.components.BottomSheetFooter
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.ErrorState
import app.ui.components.InfoRow
import app.ui.components.LocalAppMessage
import app.ui.components.AppIconButton
import app.ui.components.ScrollColumn
import app.ui.components.ShareTextDialog
import app.ui.components.accessibilityLabel
import app.ui.components.formatAmount
import app.ui.components.formatRange as formatAmountRange

import app.ui.components.LocalUiConfig
import app.ui.components.global
import app.ui.components.int
import app.ui.components.screen
import app.ui.components.string

import app.config.CurrencyUnit

import app.api.TaskClient

import app.model.TaskItem

import app.ui.components.OrderedSections
import app.ui.components.SampleImage

import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.util.DateFormatter.formatDateTime

/**
 * Loading, error, message, sheet visibility and quota all come in through state and are never
 * changed here. The caller clears message, success and bind-wall state through the callbacks. A
 * non-null shareSheetAction turns on the in-page execution sheet and is handed to EnrollmentForm;
 * without it, every start-task path falls back to onOpenEnrollments. onEnrollClick defaults to
 * onOpenEnrollments, so callers may pass only one of the two.
 */
@Composable
fun TaskDetailScreen(
    state: TaskDetailUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onEnroll: (String) -> Unit,
    onOpenWechatLogin: () -> Unit,
    onOpenEnrollments: () -> Unit,
    onDismissSheet: () -> Unit,
    onDismissBindWall: () -> Unit,
    onReturnFromBind: () -> Unit,
    onConsumeMessage: () -> Unit,
    modifier: Modifier = Modifier,
    shareSheetAction: TaskClient? = null,
    onSubmit: (String) -> Unit = {},
    onViewReport: (String) -> Unit = {},
    onEnrollClick: () -> Unit = onOpenEnrollments
) {
    val colors = AppTheme.colors
    // Answers of the enrollment form as JSON, reset when the task or its period changes.
    var enrollAnswers by remember(state.task?.id, state.task?.periodId) { mutableStateOf("{}") }
    // While true, EnrollmentForm replaces the whole page. It is saveable, so it survives
    // recreation, but unlike deliveryExpanded it is not keyed to the task or period.
    var showDelivery by rememberSaveable { mutableStateOf(false) }
    // Setting this has an effect only while shareSheetAction and task are both non-null, as
    // checked before the sheet is drawn.
    var showExecutionSheet by rememberSaveable { mutableStateOf(false) }
    // Keyed on task id and periodId, so switching to another task or period collapses the help
    // again while a rotation keeps it.
    var deliveryExpanded by rememberSaveable(state.task?.id, state.task?.periodId) { mutableStateOf(false) }
    val task = state.task
    // False when there is no task or no enrollment. It chooses both the text and the button of the
    // success sheet.
    val pendingReview = task?.enrollment?.status == "PENDING_REVIEW"
    val toastHost = LocalAppMessage.current
    // The effect is keyed on the message value. Calling onConsumeMessage after showing lets the
    // caller reset it, so that a later message with the same text changes the key again.
    LaunchedEffect(state.message) {
        state.message?.let {
            toastHost.show(it)
            onConsumeMessage()
        }
    }
    // Starts true to swallow one resume. Because it is saveable, it stays false after recreation,
    // so the resume after a configuration change is also reported through onReturnFromBind.
    var suppressResume by rememberSaveable { mutableStateOf(true) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner only, so the observer is added once per owner and removed in
    // onDispose. This avoids leaving a stale observer on the lifecycle.
    DisposableEffect(lifecycleOwner) {
        // The first resume is skipped; a later one means the user came back, e.g. from binding.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (suppressResume) {
                    suppressResume = false
                } else {
                    onReturnFromBind()
                }
            }
        }
        // An observer added to an already resumed lifecycle is sent the catch-up events at once,
        // ON_RESUME included. That immediate event is the one suppressResume consumes.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Plain remember rather than rememberSaveable, so an open share dialog is dropped on
    // recreation.
    var showShareDialog by remember { mutableStateOf(false) }
    if (showShareDialog && task != null) {
        // The share text is the app name string, a separator and the task title, read only while a
        // task is present.
        val shareText = stringResource(R.string.app_name) + " \u00b7 " + task.title
        ShareTextDialog(shareText, { showShareDialog = false })
    }
    // Enabled only while the form is open, so back closes the form and stays on the page.
    // Otherwise back goes to the host, which ends in onBack.
    BackHandler(enabled = showDelivery) { showDelivery = false }
    // Closes the form once enrollment succeeds, so the success sheet appears over the page and not
    // over the form.
    LaunchedEffect(state.showEnrollSuccess) {
        if (state.showEnrollSuccess) showDelivery = false
    }
    LaunchedEffect(state.error) {
        // Any error closes the form, so the inline error and retry on the page become visible.
        if (state.error != null) showDelivery = false
    }
    Column(modifier = modifier.fillMaxSize().background(Color.Transparent)) {
        // The form also replaces the nav bar, so the BackHandler and the form's own close callback
        // are the only ways out.
        if (showDelivery && task != null) {
            // The form counts as busy while submitting or while the task reloads. Its answers go
            // back into enrollAnswers, which resets when the task or period changes.
            EnrollmentForm(
                task,
                enrollAnswers,
                { enrollAnswers = it },
                state.isSubmitting || state.isLoading,
                { showDelivery = false },
                onEnroll,
                shareSheetAction
            )
        } else {
            val title = LocalUiConfig.current.screen("task_detail").string("page_title")
            // Sharing needs a loaded task without an error. This gates the share action of the nav
            // bar.
            val canShare = task != null && !state.isLoading && state.error == null
            // Null means no "share" entry is put into actionHandlers below, so the handler map is
            // empty while sharing is unavailable.
            val onShare: (() -> Unit)? = if (canShare) {
                { showShareDialog = true }
            } else {
                null
            }
            // The share icon button repeats the same three-part enabled check on its own, so both
            // share paths turn off together.
            AppNavBar(
                title = title,
                subtitle = null,
                onBack = onBack,
                testTag = "task-detail-screen.task-detail-screen.header",
                actionHandlers = buildMap { onShare?.let { put("share", it) } },
                actions = {
                    AppIconButton(
                        AppIcons.Share,
                        "\u5206\u4eab\u4efb\u52a1",
                        { showShareDialog = true },
                        enabled = task != null && !state.isLoading && state.error == null
                    )
                }
            )
            // The full loading block appears only before any task has arrived. A reload with a
            // task already shown keeps the content and adds an inline notice instead.
            if (state.isLoading && task == null) {
                Column(modifier = Modifier.padding(AppTheme.dimens.contentPaddingStart)) {
                    AppLoadingBlock()
                }
            } else if (state.error != null && task == null) {
                // A full-screen error only when there is no task to show. With a task, the error
                // is shown inline above the sections.
                ErrorState(state.error.orEmpty(), onRetry, Modifier.fillMaxSize())
            } else if (task != null) {
                Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // weight(1f) gives the scroll area all height left over, which keeps ActionBar
                    // pinned below it.
                    ScrollColumn(
                        modifier = Modifier.weight(1f).padding(
                            start = AppTheme.dimens.contentPaddingStart,
                            end = AppTheme.dimens.contentPaddingEnd
                        )
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(taskDetailSectionGap())) {
                            // Shown during a refresh of a task that is already displayed.
                            if (state.isLoading) {
                                AppText(
                                    text = "\u6b63\u5728\u66f4\u65b0\u4efb\u52a1\u72b6\u6001\u2026",
                                    color = colors.textSecondary,
                                    style = AppTheme.typography.bodySmall
                                )
                            }
                            state.error?.let { message ->
                                AppText(text = message, color = colors.error, style = AppTheme.typography.bodySmall)
                                // Retry is disabled while a load is running, so it cannot start a
                                // second load.
                                AppButton(
                                    text = "\u91cd\u8bd5",
                                    onClick = onRetry,
                                    variant = ButtonVariant.Text,
                                    size = ButtonSize.Sm,
                                    enabled = !state.isLoading
                                )
                            }
                            // Sections are passed by key for the "task_detail" screen, and
                            // OrderedSections decides how they are laid out.
                            OrderedSections(
                                "task_detail",
                                mapOf(
                                    "summary" to @Composable { TaskHero(task) },
                                    "requirements" to @Composable {
                                        TaskInfoSection(
                                            title = "\u9a8c\u6536\u6807\u51c6",
                                            styleSlot = "task-detail-screen.task-info-section.card"
                                        ) {
                                            TaskRuleText("\u9a8c\u6536\u6807\u51c6", task.acceptanceCriteria)
                                        }
                                    },
                                    "delivery" to @Composable {
                                        // The toggle flips the saved flag owned by this screen.
                                        // TaskDelivery itself holds no state.
                                        TaskDelivery(task, deliveryExpanded) { deliveryExpanded = !deliveryExpanded }
                                    }
                                )
                            )
                        }
                    }
                    // busy is true while loading or on error. onPrimary opens the form,
                    // onSecondary goes to onEnrollClick, and onTertiary opens the execution sheet
                    // when shareSheetAction exists or else calls onOpenEnrollments.
                    ActionBar(
                        task,
                        state.isSubmitting,
                        state.isLoading || state.error != null,
                        { showDelivery = true },
                        onEnrollClick,
                        {
                            if (shareSheetAction != null) {
                                showExecutionSheet = true
                            } else {
                                onOpenEnrollments()
                            }
                        }
                    )
                }
            }
        }
    }
    // Drawn after the page column, so it sits on top. It needs all three conditions, which also
    // makes the non-null shareSheetAction smart cast work.
    if (showExecutionSheet && task != null && shareSheetAction != null) {
        AppBottomSheet(
            onDismiss = { showExecutionSheet = false },
            testTag = "task-detail-screen.task-detail-screen.sheet"
        ) {
            // Each callback closes this sheet before forwarding, so no sheet stays open over the
            // next screen or form.
            TaskExecutionSheet(
                task,
                shareSheetAction,
                {
                    showExecutionSheet = false
                    onOpenEnrollments()
                },
                { executionId: String ->
                    showExecutionSheet = false
                    onViewReport(executionId)
                },
                { issueId: String, reopenForm: Boolean ->
                    showExecutionSheet = false
                    // After a submit, reopenForm decides whether the enrollment form comes back in
                    // place of the page.
                    showDelivery = reopenForm
                    onSubmit(issueId)
                },
                state.executionQuota,
                {
                    showExecutionSheet = false
                    onOpenWechatLogin()
                }
            )
        }
    }
    // Shown while the caller sets showEnrollSuccess. The effect above has already closed the form
    // by then.
    if (state.showEnrollSuccess && task != null) {
        AppBottomSheet(
            onDismiss = onDismissSheet,
            testTag = "task-detail-screen.task-detail-screen.sheet-2"
        ) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(colors.accentSoft, RoundedCornerShape(SizeTokens.radiusMd)),
                    contentAlignment = Alignment.Center
                ) {
                    ConfiguredIcon(AppIcons.Success, null, Modifier.size(30.dp), colors.accent)
                }
                Spacer(modifier = Modifier.height(SizeTokens.spaceMd))
                AppText(
                    text = if (pendingReview) "\u62a5\u540d\u7533\u8bf7\u5df2\u63d0\u4ea4" else "\u62a5\u540d\u6210\u529f",
                    color = colors.textPrimary,
                    style = AppTheme.typography.titleLarge
                )
                Spacer(modifier = Modifier.height(2.dp))
                AppText(
                    text = if (pendingReview) {
                        "\u7b49\u5f85\u62a5\u540d\u8d44\u683c\u5ba1\u6838\uff0c\u901a\u8fc7\u540e\u53ef\u9886\u53d6\u4efb\u52a1\u671f\u6b21\u3002"
                    } else {
                        "\u62a5\u540d\u8d44\u683c\u5df2\u751f\u6548\uff0c\u8bf7\u9886\u53d6\u5f00\u653e\u671f\u6b21\u540e\u6267\u884c\u3002"
                    },
                    color = colors.textSecondary,
                    style = AppTheme.typography.bodySmall
                )
            }
            BottomSheetFooter {
                // A pending review has nothing to start yet, so its button leads to the enrollment
                // progress through onEnrollClick.
                if (pendingReview) {
                    AppButton(
                        text = "\u67e5\u770b\u62a5\u540d\u8fdb\u5ea6",
                        onClick = {
                            onDismissSheet()
                            onEnrollClick()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        variant = ButtonVariant.Primary,
                        size = ButtonSize.Lg
                    )
                } else {
                    // Uses the same routing as the tertiary action of ActionBar, but first
                    // dismisses the success sheet through onDismissSheet.
                    AppButton(
                        text = "\u5f00\u59cb\u4efb\u52a1",
                        onClick = {
                            onDismissSheet()
                            if (shareSheetAction != null) {
                                showExecutionSheet = true
                            } else {
                                onOpenEnrollments()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        variant = ButtonVariant.Primary,
                        size = ButtonSize.Lg
                    )
                }
            }
        }
    }
    // Does not depend on task, so it can appear even before a task has loaded.
    if (state.showBindWall) {
        AppBottomSheet(
            onDismiss = onDismissBindWall,
            testTag = "task-detail-screen.task-detail-screen.sheet-3"
        ) {
            AppText(
                text = "\u62a5\u540d\u9700\u8981\u5148\u5fae\u4fe1\u767b\u5f55",
                color = colors.textPrimary,
                style = AppTheme.typography.titleLarge
            )
            Spacer(modifier = Modifier.height(SizeTokens.spaceSm))
            AppText(
                text = "\u5fae\u4fe1\u767b\u5f55\u7528\u4e8e\u786e\u8ba4\u62a5\u540d\u8eab\u4efd\uff0c\u767b\u5f55\u540e\u53ef\u7ee7\u7eed\u62a5\u540d\u3002",
                color = colors.textSecondary,
                style = AppTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(SizeTokens.spaceMd))
            AppCard(
                // The brand style holds no flat card: the plain one.
                testTag = "task-detail-screen.task-detail-screen.card"
            ) {
                AppText(
                    text = "\u9700\u5fae\u4fe1\u767b\u5f55",
                    color = colors.textSecondary,
                    style = AppTheme.typography.bodySmall
                )
            }
            BottomSheetFooter {
                // Dismisses the wall and then opens login. When the user comes back, the resume
                // observer calls onReturnFromBind.
                AppButton(
                    text = "\u5fae\u4fe1\u767b\u5f55",
                    onClick = {
                        onDismissBindWall()
                        onOpenWechatLogin()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = ButtonVariant.Primary,
                    size = ButtonSize.Lg
                )
            }
        }
    }
}

/**
 * Above a font scale of 1.3, the label is stacked over the value so large text does not squeeze a
 * single row. At 1.3 or below, the plain InfoRow is used.
 */
@Composable
private fun TaskDetailFact(label: String, value: String) {
    if (LocalDensity.current.fontScale > 1.3f) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = SizeTokens.spaceSm),
            verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)
        ) {
            AppText(text = label, color = AppTheme.colors.textSecondary, style = AppTheme.typography.bodySmall)
            AppText(text = value, color = AppTheme.colors.textPrimary, style = AppTheme.typography.bodyEmphasis)
        }
    } else {
        InfoRow(label, value)
    }
}

/**
 * Builds the summary card: title, sponsor and category line, reward range with unit, participation
 * rule, eligibility, and an optional reward note.
 */
@Composable
private fun TaskHero(task: TaskItem) {
    AppCard(
        modifier = Modifier.testTag("task-detail-summary"),
        testTag = "task-detail-screen.task-hero.card",
        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceSm)
    ) {
        AppText(text = task.title, color = AppTheme.colors.textTitle, style = AppTheme.typography.titleLarge)
        // Blank sponsor or category entries are dropped before joining, so a sponsor "A" with an
        // empty category shows just "A" with no stray separator.
        AppText(
            text = listOf(task.sponsor, task.category).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
            color = AppTheme.colors.textSecondary,
            style = AppTheme.typography.bodySmall
        )
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
            // The visible text swaps "~" in rewardText for a dash. Screen readers instead get a
            // label built from rewardMin and rewardMax plus the unit, not from the display string.
            // Weight without fill lets a long amount shrink so the unit still fits.
            AppText(
                text = task.rewardText.replace("~", "\u2013"),
                modifier = Modifier
                    .weight(1f, fill = false)
                    .alignByBaseline()
                    .accessibilityLabel(formatAmountRange(task.rewardMin, task.rewardMax) + " " + CurrencyUnit.unitName),
                color = AppTheme.colors.reward,
                style = AppTheme.typography.numberLarge
            )
            // Baseline alignment lines up the small unit text with the larger number style.
            AppText(
                text = CurrencyUnit.unitName,
                modifier = Modifier.alignByBaseline(),
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.bodySmall
            )
        }
        // Only participationLimit "ONCE" picks the first variant. Every other value, null
        // included, gets the second.
        AppText(
            text = "\u9a8c\u6536\u901a\u8fc7\u540e\u53d1\u653e \u00b7 " +
                if (task.participationLimit == "ONCE") "\u6bcf\u4eba\u4ec5\u4e00\u6b21" else "\u6bcf\u6279\u53ef\u53c2\u4e0e\u4e00\u6b21",
            color = AppTheme.colors.textSecondary,
            style = AppTheme.typography.bodySmall
        )
        // A blank eligibility falls back to a fixed line.
        AppText(
            text = task.eligibility.ifBlank { "\u9700\u5fae\u4fe1\u767b\u5f55" },
            color = AppTheme.colors.textSecondary,
            style = AppTheme.typography.bodySmall
        )
        // taskRewardNote returns null for the "FIXED" reward mode, so fixed rewards show no extra
        // line.
        taskRewardNote(task)?.let {
            AppText(text = it, color = AppTheme.colors.textSecondary, style = AppTheme.typography.bodySmall)
        }
    }
}

/**
 * Wraps a titled block of rows. The config value section_style "continuous" renders a flat column,
 * and any other value renders an AppCard. styleSlot is used only as the card's test tag, so it has
 * no effect in the flat style.
 */
@Composable
fun TaskInfoSection(title: String, styleSlot: String, content: @Composable ColumnScope.() -> Unit) {
    val sectionContent: @Composable ColumnScope.() -> Unit = {
        AppText(text = title, color = AppTheme.colors.textTitle, style = AppTheme.typography.titleMedium)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(taskDetailRequirementGap())
        ) {
            content()
        }
    }
    // The config is read on every composition, so changing section_style switches all sections
    // between flat and card layout together.
    if (LocalUiConfig.current.screen("task_detail").string("section_style") == "continuous") {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(taskDetailSectionGap())) {
            sectionContent()
        }
    } else {
        AppCard(
            testTag = styleSlot,
            verticalArrangement = Arrangement.spacedBy(taskDetailSectionGap()),
            content = sectionContent
        )
    }
}

@Composable
private fun TaskRuleText(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
        AppText(text = label, color = AppTheme.colors.textSecondary, style = AppTheme.typography.bodySmall)
        AppText(text = value, color = AppTheme.colors.textPrimary, style = AppTheme.typography.bodyMedium)
    }
}

/**
 * The bottom action area: a divider, then a surface band padded above the navigation bar. It holds
 * one full-width action, or a disabled status button with a short explanation.
 */
@Composable
private fun ActionBar(
    task: TaskItem,
    submitting: Boolean,
    busy: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onTertiary: () -> Unit
) {
    val colors = AppTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().background(colors.surface).navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DividerHelper()
        AppBarWidth(
            modifier = Modifier.padding(
                start = AppTheme.dimens.contentPaddingStart,
                top = SizeTokens.spaceMd,
                end = AppTheme.dimens.contentPaddingEnd,
                bottom = SizeTokens.spaceMd
            )
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // "available" and "enrolled" are actionable, and every other displayStatus falls
                // to the disabled status branch.
                when (task.displayStatus) {
                    "available" -> AppButton(
                        text = if (submitting) {
                            "\u6b63\u5728\u63d0\u4ea4\u2026"
                        } else if (task.enrollMode == "APPLICATION") {
                            "\u62a5\u540d\u53c2\u4e0e"
                        } else {
                            "\u5f00\u59cb\u4efb\u52a1"
                        },
                        onClick = if (task.enrollMode != "APPLICATION") onTertiary else onPrimary,
                        size = ButtonSize.Lg,
                        enabled = !(submitting || busy || (task.enrollMode == "APPLICATION" && !task.canApply)),
                        loading = submitting
                    )
                    "enrolled" -> AppButton(
                        text = if (task.enrollment?.status == "ENROLLED") "\u5f00\u59cb\u4efb\u52a1" else "\u67e5\u770b\u62a5\u540d\u8fdb\u5ea6",
                        onClick = if (task.enrollment?.status != "ENROLLED") onSecondary else onTertiary,
                        modifier = Modifier.fillMaxWidth(),
                        variant = ButtonVariant.Primary,
                        size = ButtonSize.Lg,
                        enabled = !(submitting || busy),
                        loading = submitting,
                        testTag = "task-detail-screen.action-bar.button"
                    )
                    else -> {
                        // The button shows statusLabel and does nothing. The line below it
                        // explains the status, drawn in the error colour only for "rejected".
                        AppButton(text = task.statusLabel, onClick = {}, size = ButtonSize.Lg, enabled = false)
                        Spacer(modifier = Modifier.height(SizeTokens.spaceXs))
                        AppText(
                            text = taskStatusMessage(task),
                            color = if (task.displayStatus == "rejected") colors.error else colors.textTertiary,
                            style = AppTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/**
 * Falls back to the section gap, cut to whole dp by toInt, so a 12.5 dp section gap gives 12 dp
 * here.
 */
@Composable
fun taskDetailRequirementGap(): Dp =
    LocalUiConfig.current.screen("task_detail").int("requirement_gap", taskDetailSectionGap().value.toInt()).dp

/**
 * A section_gap set on the screen wins, and otherwise the global section_gap applies. Both
 * TaskInfoSection and the outer content column use this gap.
 */
@Composable
fun taskDetailSectionGap(): Dp =
    LocalUiConfig.current.screen("task_detail")
        .int("section_gap", LocalUiConfig.current.global.int("section_gap")).dp

/**
 * Lists what the user must deliver. Below that, a toggle expands the full rules when there is any
 * help to show.
 */
@Composable
private fun TaskDelivery(task: TaskItem, expanded: Boolean, onToggle: () -> Unit) {
    val colors = AppTheme.colors
    // Help exists when there is a description, acceptance criteria, or an application deadline. It
    // decides whether the toggle appears at all.
    val hasHelp = !task.description.isNullOrBlank() || task.acceptanceCriteria.isNotBlank() ||
        (task.enrollMode == "APPLICATION" && task.enrollDeadline != null)
    TaskInfoSection(
        title = LocalUiConfig.current.screen("task_detail").string("materials_title"),
        styleSlot = "task-detail-screen.task-info-section.card"
    ) {
        // Only "MANUAL" delivery lists materials and review time. Every other mode shows one fixed
        // explanation instead.
        if (task.deliveryMode == "MANUAL") {
            task.materials.forEach { material ->
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
                    AppText(text = material.title, color = colors.textPrimary, style = AppTheme.typography.bodyEmphasis)
                    // A description that is blank or identical to the title is skipped, so the
                    // same text is not shown twice.
                    material.description.takeUnless { it.isBlank() || it == material.title }?.let {
                        AppText(text = it, color = colors.textSecondary, style = AppTheme.typography.bodyMedium)
                    }
                    if (material.type == "IMAGE") {
                        // Equal bounds print one number, such as 2. Otherwise both bounds are
                        // joined as a range, so min 1 and max 3 gives "1" to "3".
                        val count = if (material.minCount == material.maxCount) {
                            material.minCount.toString()
                        } else {
                            "${material.minCount}\u2013${material.maxCount}"
                        }
                        AppText(
                            text = "\u622a\u56fe $count \u5f20",
                            color = colors.textSecondary,
                            style = AppTheme.typography.bodySmall
                        )
                    }
                    // A sample image appears only for a non-blank URL, labelled with the material
                    // title.
                    material.sampleUrl?.takeUnless { it.isBlank() }?.let {
                        SampleImage(it, material.title + "\u5408\u683c\u793a\u4f8b")
                    }
                }
            }
            // With reviewHours set, the hours are put into the text. A null value picks the
            // fallback text.
            AppText(
                text = task.reviewHours?.let {
                    "\u5b8c\u6210\u540e\u63d0\u4ea4\u6750\u6599 \u00b7 \u5ba1\u6838\u65f6\u9650 $it \u5c0f\u65f6"
                } ?: "\u5b8c\u6210\u540e\u63d0\u4ea4\u6750\u6599\uff0c\u5ba1\u6838\u901a\u8fc7\u53d1\u5956",
                color = colors.textSecondary,
                style = AppTheme.typography.bodySmall
            )
        } else {
            AppText(
                text = "\u5b8c\u6210\u6307\u5b9a\u8981\u6c42\u540e\u7531\u4f9b\u5e94\u5546\u56de\u4f20\u7ed3\u679c\uff0c\u65e0\u9700\u4e0a\u4f20\u6750\u6599\u3002\u53ef\u5728\u6211\u7684\u4efb\u52a1\u67e5\u770b\u6838\u9a8c\u8fdb\u5ea6\u3002",
                color = colors.textSecondary,
                style = AppTheme.typography.bodyMedium
            )
        }
        if (hasHelp) {
            DividerHelper()
            AppButton(
                text = if (expanded) "\u6536\u8d77\u5b8c\u6574\u8981\u6c42" else "\u67e5\u770b\u5b8c\u6574\u8981\u6c42\u4e0e\u9a8c\u6536\u6807\u51c6",
                onClick = onToggle,
                modifier = Modifier.fillMaxWidth().semantics {
                    // Tells accessibility services whether the help is expanded, since the button
                    // label alone changes only its wording.
                    stateDescription = if (expanded) "\u5df2\u5c55\u5f00" else "\u5df2\u6298\u53e0"
                },
                variant = ButtonVariant.Text,
                size = ButtonSize.Sm,
                testTag = "task-detail-screen.task-detail-screen.button"
            )
            if (expanded) {
                task.description?.takeUnless { it.isBlank() }?.let {
                    TaskRuleText("\u4efb\u52a1\u8bf4\u660e", it)
                }
                // Criteria equal to the description are skipped, so expanding never repeats the
                // same block.
                task.acceptanceCriteria.takeUnless { it.isBlank() || it == task.description }?.let {
                    TaskRuleText("\u9a8c\u6536\u6807\u51c6", it)
                }
                // The deadline appears only for application enrollment, matching the third
                // condition of hasHelp.
                if (task.enrollMode == "APPLICATION" && task.enrollDeadline != null) {
                    TaskDetailFact("\u62a5\u540d\u622a\u6b62", formatDateTime(task.enrollDeadline))
                }
            }
        }
    }
}

/**
 * Builds the footnote for each non-actionable displayStatus. Dates are filled in from
 * enrollDeadline or enrollStart, and any unknown status gets a generic line.
 */
private fun taskStatusMessage(task: TaskItem): String {
    return when (task.displayStatus) {
        "finished" -> "\u62a5\u540d\u5df2\u4e8e " + formatDateTime(task.enrollDeadline) + " \u7ed3\u675f"
        "rejected" -> task.enrollment?.rejectReason?.takeUnless { it.isBlank() }
            ?: "\u56de\u6267\u672a\u901a\u8fc7\uff0c\u672c\u6b21\u672a\u53d1\u5956"
        "rewarded" -> task.enrollment?.rewardAmount?.let { reward ->
            "\u5df2\u5165\u8d26 " + formatAmount(reward) + " " + CurrencyUnit.unitName + "\uff0c\u53ef\u5728" +
                CurrencyUnit.unitName + "\u6d41\u6c34\u6838\u5bf9"
        } ?: "\u5956\u52b1\u5df2\u5165\u8d26"
        "full" -> "\u540d\u989d\u5df2\u62a2\u5b8c\uff0c\u53ef\u4ee5\u4e0b\u671f\u518d\u6765"
        "not_started" -> "\u62a5\u540d\u901a\u9053 " + formatDateTime(task.enrollStart) + " \u5f00\u542f"
        "not_published" -> "\u8be5\u4efb\u52a1\u5df2\u4e0b\u67b6"
        else -> "\u5f53\u524d\u72b6\u6001\u4e0d\u53ef\u62a5\u540d"
    }
}

/** A reward that is not fixed says what sets its amount; a fixed one needs no note. */
private fun taskRewardNote(task: TaskItem): String? =
    if (task.rewardMode == "FIXED") null else "\u5956\u52b1\u91d1\u989d\u4ee5\u9a8c\u6536\u7ed3\u679c\u4e3a\u51c6"

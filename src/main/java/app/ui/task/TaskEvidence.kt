/*
 * Renders a task's evidence screen in two modes: with status "PROVIDER" it shows a card driven by
 * the third-party result, otherwise it lists each requirement with its images, upload
 * placeholders, review comments and submission history. Picked images are read on a background
 * thread and passed to uploadPickedImage, which calls the repository and records the result in the
 * shared TaskEvidenceState. That state's busy, uploading, failed and submitted flags are read by
 * every guard and button, so only one read, upload or submission runs at a time.
 */
package app.ui.task

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import data.TaskRepository

import designsystem.AppButton
import designsystem.AppCard
import designsystem.AppIcon
import designsystem.AppIcons
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import designsystem.CardTone
import designsystem.LocalMessenger
import designsystem.NoticeBanner
import designsystem.PrimaryButton

import errors.ErrorMessages

import formatting.DateFormats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.model.TaskProgress

import result.ApiResult

import theme.AppTheme
import theme.Dimens

/**
 * Content and bottom bar are passed to scaffold separately so a caller can place the bar outside
 * its scroll area; the default just stacks them in a Column.
 */
@Composable
fun TaskEvidence(
    enrollmentId: String,
    progress: TaskProgress,
    client: TaskRepository?,
    onRefresh: () -> Unit,
    status: String = "MANUAL",
    formState: TaskEvidenceState? = null,
    onDone: (() -> Unit)? = null,
    onAction: @Composable () -> Unit = {},
    onScrollTo: (Float) -> Unit = {},
    scaffold: @Composable (content: @Composable () -> Unit, bottomBar: @Composable () -> Unit) -> Unit = { content, bottomBar ->
        Column {
            content()
            bottomBar()
        }
    },
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val messenger = LocalMessenger.current
    // A caller-supplied formState is used as is, while the internal fallback is recreated whenever
    // enrollmentId or client changes, so another enrollment starts with an empty form instead of
    // the previous task's images.
    val form = formState ?: remember(enrollmentId, client) { TaskEvidenceState() }
    // This is keyed on the form and the newest submission's id, so the form re-syncs only when it
    // is recreated or a new submission appears, not on every progress update.
    LaunchedEffect(form, progress.submissions.firstOrNull()?.id) { form.syncFrom(progress) }
    // latest is the first entry of submissions, so this code treats the list as newest-first;
    // TaskSubmissionHistory reverses it to show the oldest version first.
    val latest = progress.submissions.firstOrNull()
    // canSubmit gates all editing: a manual task whose progress allows evidence, with a repository
    // present and no submission made through this form yet. Because client != null is part of it,
    // code that has already checked canSubmit can use client!!.
    val canSubmit = status == "MANUAL" && progress.canSubmitEvidence && client != null && !form.isSubmitted
    // The picker target is kept in state across the round trip to the system picker, because the
    // result callback receives only a Uri; both values reset when enrollmentId changes.
    var pickerRequirementId by remember(enrollmentId) { mutableStateOf<String?>(null) }
    var pickerReplaceImageId by remember(enrollmentId) { mutableStateOf<String?>(null) }
    // Last known layout of each requirement, used to scroll to an incomplete one
    val positions = remember(enrollmentId) { LinkedHashMap<String, LayoutCoordinates>() }

    // The guards repeat the picker-time checks because state may change while the bytes are read.
    // It returns silently when the requirement is not in progress.requirements, when the image to
    // replace no longer exists, or when a new image would exceed maxImages. Example: maxImages 3
    // with 3 stored images drops a new image (replaceImageId null), but replacing one of the three
    // proceeds.
    fun uploadPickedImage(requirementId: String, bytes: ByteArray, replaceImageId: String?) {
        if (client == null || form.isBusy || form.isSubmitted || !canSubmit) return
        val requirement = progress.requirements.firstOrNull { it.id == requirementId } ?: return
        val images = form.imagesByRequirement[requirementId] ?: emptyList()
        if (replaceImageId != null && images.none { it.id == replaceImageId }) return
        if (replaceImageId == null && images.size >= requirement.maxImages) return
        // Setting both flags before launching disables the placeholders and the submit button and
        // switches the button label to the uploading text while the request runs.
        form.isBusy = true
        form.uploadingRequirementId = requirementId
        coroutineScope.launch {
            try {
                when (val result = client.uploadEvidenceImage(enrollmentId, requirementId, bytes)) {
                    is ApiResult.Success -> form.addImage(requirementId, result.value, replaceImageId)
                    is ApiResult.Failure -> {
                        // On failure the requirement, bytes and replacement target stay on the
                        // form; while failedRequirementId is set, launchImagePicker refuses other
                        // requirements and uploadOrScroll refuses to submit.
                        form.failedRequirementId = requirementId
                        form.failedImageBytes = bytes
                        form.failedReplaceImageId = replaceImageId
                        form.uploadError = ErrorMessages.describe(result.error)
                    }
                }
            } finally {
                // finally clears the flags on success, failure or cancellation, so the screen is
                // not left disabled.
                form.uploadingRequirementId = null
                form.isBusy = false
            }
        }
    }

    // The callback gets a null uri when the user backs out without choosing; nothing happens then
    // and the stored target stays until the next launch.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val requirementId = pickerRequirementId
        val replaceImageId = pickerReplaceImageId
        if (uri != null && requirementId != null && canSubmit && !form.isBusy) {
            form.isBusy = true
            form.uploadingRequirementId = requirementId
            coroutineScope.launch {
                // The content Uri is read on Dispatchers.IO; runCatching turns any exception, like
                // a null stream, into null bytes. The whole image is loaded into memory.
                val bytes = withContext(Dispatchers.IO) {
                    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                }
                // The flags are cleared before calling uploadPickedImage because its first guard
                // returns while form.isBusy is true; it sets them again for the network call.
                form.uploadingRequirementId = null
                form.isBusy = false
                // Unreadable content shows a read-failure message and stops without touching the
                // form's failure fields.
                if (bytes == null) {
                    messenger.showMessage("图片读取失败")
                    return@launch
                }
                uploadPickedImage(requirementId, bytes, replaceImageId)
            }
        }
    }

    // These checks mirror the upload guards so the picker is not opened when its result would be
    // ignored. A pending failed upload for a different requirement blocks picking with a message,
    // while picking for the same requirement is allowed. The target is stored in state before
    // launching because the result arrives in the picker callback.
    fun launchImagePicker(requirementId: String, replaceImageId: String? = null) {
        if (!form.isBusy && !form.isSubmitted && canSubmit) {
            if (form.failedRequirementId != null && form.failedRequirementId != requirementId) {
                messenger.showMessage("请先重试或取消失败的上传")
                return
            }
            pickerRequirementId = requirementId
            pickerReplaceImageId = replaceImageId
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    // Submits only when every requirement passes form.isComplete and no failed upload is pending:
    // it builds the items from the form, calls submitEvidence, marks the form submitted only on
    // success, and calls onRefresh after either result. Otherwise it focuses, scrolls and shows a
    // message instead.
    fun uploadOrScroll() {
        if (form.isBusy || form.isSubmitted || !canSubmit) return
        val missingRequirement = progress.requirements.firstOrNull { !form.isComplete(it) }
        if (missingRequirement == null && form.failedRequirementId == null) {
            val items = form.buildSubmission(progress.requirements)
            form.isBusy = true
            coroutineScope.launch {
                try {
                    // client!! holds because canSubmit, checked at the top, includes client !=
                    // null.
                    when (val result = client!!.submitEvidence(enrollmentId, items)) {
                        is ApiResult.Success -> {
                            form.isSubmitted = true
                            messenger.showMessage("材料已提交，等待验收")
                        }
                        is ApiResult.Failure -> messenger.showMessage(ErrorMessages.describe(result.error))
                    }
                    // onRefresh sits inside try, so it is skipped if submitEvidence throws, while
                    // finally still clears isBusy.
                    onRefresh()
                } finally {
                    form.isBusy = false
                }
            }
            return
        }
        // Highlight and scroll to the first incomplete requirement, or to the failed upload
        val requirementId = missingRequirement?.id ?: form.failedRequirementId
        // failedRequirementId is used only when all requirements are complete; with one
        // requirement still missing and a failed upload elsewhere, the missing requirement gets
        // the focus.
        form.focusedRequirementId = requirementId
        val coordinates = positions[requirementId]
        // Scrolling happens only when a position was recorded and that layout is still attached;
        // otherwise only the focus and message apply. The value passed is the requirement's top in
        // root coordinates, not a scroll offset.
        if (coordinates != null && coordinates.isAttached) {
            onScrollTo(coordinates.positionInRoot().y)
        }
        messenger.showMessage(
            missingRequirement?.let { "请按要求填写或上传：${it.label}" }
                ?: "请先重试或取消失败的上传",
        )
    }

    // The first lambda is the screen content, the second the bottom bar.
    scaffold(
        {
            // Provider mode never shows upload controls; onAction appears only while the task is
            // IN_PROGRESS and not awaiting review.
            if (status == "PROVIDER") {
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.section)) {
                    if (progress.status == "IN_PROGRESS" && !progress.awaitingReview) {
                        AppCard(verticalArrangement = Arrangement.spacedBy(Dimens.spaceSm)) {
                            onAction()
                        }
                    }
                    TaskProviderStatus(progress)
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(AppTheme.spacing.section)) {
                    if (form.isSubmitted) {
                        NoticeBanner("材料已提交，正在同步验收进度。")
                    }
                    // The task-level review comment wins over the latest submission's, and blank
                    // comments count as absent. A RETURNED task shows it in a brand card, REJECTED
                    // in the danger color, any other status in secondary text.
                    val reviewComment = (progress.reviewComment ?: latest?.reviewComment)?.takeUnless { it.isBlank() }
                    if (reviewComment != null) {
                        if (progress.status == "RETURNED") {
                            AppCard(
                                tone = CardTone.Brand,
                                verticalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
                            ) {
                                AppText(
                                    text = "审核意见：$reviewComment",
                                    style = AppTheme.typography.body,
                                )
                            }
                        } else {
                            AppText(
                                text = "审核意见：$reviewComment",
                                color = if (progress.status == "REJECTED") AppTheme.colors.danger else AppTheme.colors.textSecondary,
                                style = AppTheme.typography.body,
                            )
                        }
                    }
                    // The timeout banner appears only when the newest submission timed out and the
                    // task is still SUBMITTED.
                    if (latest != null && latest.reviewTimedOut && progress.status == "SUBMITTED") {
                        NoticeBanner("审核超时，等待平台处理；已提交材料继续有效。")
                    }
                    AppCard(
                        testTag = "task-evidence.task-evidence.card-3",
                        verticalArrangement = Arrangement.spacedBy(Dimens.spaceLg),
                    ) {
                        progress.requirements.forEach { requirement ->
                            val images = form.imagesByRequirement[requirement.id].orEmpty()
                            // onGloballyPositioned refreshes the entry on every layout pass, so
                            // uploadOrScroll sees current coordinates; entries for requirements
                            // that disappear stay in the map but fail the isAttached check.
                            Column(
                                modifier = Modifier.onGloballyPositioned { positions[requirement.id] = it },
                                verticalArrangement = Arrangement.spacedBy(Dimens.spaceSm),
                            ) {
                                AppText(
                                    text = requirement.label,
                                    style = AppTheme.typography.titleSmall,
                                )
                                images.forEach { image ->
                                    PrivateEvidenceImage(image.reference, requirement.label, client)
                                }
                                // The placeholder disappears once maxImages is reached: with
                                // maxImages 2, one image shows "1/2" and a placeholder, two images
                                // show none. No replace action is offered here, so this screen
                                // always calls launchImagePicker with replaceImageId null.
                                if (canSubmit && images.size < requirement.maxImages) {
                                    TaskUploadPlaceholder(
                                        title = "点击补充${requirement.label}",
                                        subtitle = "已传 ${images.size}/${requirement.maxImages} 张",
                                        enabled = !form.isBusy,
                                        onClick = { launchImagePicker(requirement.id) },
                                    )
                                }
                            }
                        }
                    }
                    // The history card needs at least one submission; TaskSubmissionHistory also
                    // returns early on an empty list.
                    if (latest != null) {
                        TaskSubmissionHistory(progress, client)
                    }
                    if (canSubmit) {
                        // The retention suffix appears only when both policy and retentionDays are
                        // non-null.
                        val retention = progress.policy?.retentionDays?.let { "，保留 $it 天" }
                        AppText(
                            text = "资料仅用于本次任务验收${retention ?: ""}。请勿上传密码、验证码等无关信息。",
                            color = AppTheme.colors.textTertiary,
                            style = AppTheme.typography.caption,
                        )
                    }
                }
            }
        },
        {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(AppTheme.colors.surface)
                    .navigationBarsPadding()
                    .padding(horizontal = AppTheme.spacing.screenHorizontal, vertical = Dimens.spaceSm),
                verticalArrangement = Arrangement.spacedBy(Dimens.spaceMd),
            ) {
                if (canSubmit) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        AppText(
                            text = if (progress.status == "RETURNED") "补交将保留原提交版本" else "提交后进入人工验收",
                            color = AppTheme.colors.textTertiary,
                            style = AppTheme.typography.caption,
                        )
                        // Counts requirements passing isComplete, e.g. 2 of 3 complete shows "2 /
                        // 3 项".
                        val completed = progress.requirements.count { form.isComplete(it) }
                        AppText(
                            text = "$completed / ${progress.requirements.size} 项",
                            color = AppTheme.colors.textTertiary,
                            style = AppTheme.typography.caption,
                        )
                    }
                    // The uploading label takes precedence over the RETURNED label; the spinner
                    // follows isBusy, which is also true during a submission and a picker read.
                    val label = when {
                        form.uploadingRequirementId != null -> "图片上传中…"
                        progress.status == "RETURNED" -> "补交材料"
                        else -> "提交全部材料"
                    }
                    PrimaryButton(
                        text = label,
                        onClick = ::uploadOrScroll,
                        enabled = !form.isBusy,
                        loading = form.isBusy,
                    )
                } else {
                    // The rewards button appears only when rewards are PAID and onDone is
                    // supplied; otherwise the button refreshes progress.
                    val showsRewards = progress.rewardStatus == "PAID" && onDone != null
                    PrimaryButton(
                        text = if (showsRewards) "查看奖励流水" else "刷新验收进度",
                        onClick = if (progress.rewardStatus == "PAID" && onDone != null) onDone else onRefresh,
                    )
                }
            }
        },
    )
}

/**
 * A full-width tap target with a minimum height of 160.dp; clicks show no ripple, use title as the
 * accessibility click label, and are ignored while disabled.
 */
@Composable
private fun TaskUploadPlaceholder(
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.5294118f)
            .heightIn(min = 160.dp)
            .background(AppTheme.colors.surfaceMuted, RoundedCornerShape(Dimens.radiusMd))
            .border(1.dp, AppTheme.colors.outline, RoundedCornerShape(Dimens.radiusMd))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClickLabel = title,
                onClick = onClick,
            )
            .padding(Dimens.spaceMd),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(
            Dimens.spaceMd,
            Alignment.CenterVertically,
        ),
    ) {
        AppIcon(
            imageVector = AppIcons.Upload,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = AppTheme.colors.primary,
        )
        AppText(text = title, color = AppTheme.colors.primary, style = AppTheme.typography.titleSmall)
        AppText(text = subtitle, color = AppTheme.colors.textTertiary, style = AppTheme.typography.caption)
    }
}

/**
 * Two independent when chains pick the headline and the detail, and awaitingReview wins in both.
 * The headline looks only at status, while the detail prefers providerResult, so status APPROVED
 * with providerResult "success" shows the approved headline with the provider-success detail.
 */
@Composable
private fun TaskProviderStatus(progress: TaskProgress) {
    AppCard(verticalArrangement = Arrangement.spacedBy(Dimens.spaceSm)) {
        val verificationStatus = when {
            progress.awaitingReview -> "等待平台复核"
            progress.status == "APPROVED" -> "执行验收已通过"
            progress.status == "REJECTED" -> "执行验收未通过"
            // EXPIRED, CANCELED and ABANDONED share the ended headline; any other status falls
            // through to the waiting text.
            progress.status in listOf("EXPIRED", "CANCELED", "ABANDONED") -> "本次执行已结束"
            else -> "等待三方回传"
        }
        AppText(
            text = verificationStatus,
            style = AppTheme.typography.titleSmall,
        )
        val detail = when {
            progress.awaitingReview -> "截止未收到有效结果，原执行状态和名额保留。平台核实后更新结果。"
            progress.providerResult == "success" -> "三方结果成功，奖励以实际到账记录为准。"
            progress.providerResult == "fail" -> "三方结果未通过，可查看处理意见。"
            progress.status == "APPROVED" -> "验收结果已确认，原始回执与平台复核记录保留。奖励以实际到账为准。"
            progress.status == "REJECTED" -> "执行未通过，请查看处理意见与原始回执。"
            else -> "在目标页面完成任务后，由供应商回传结果，返回这里可刷新进度。"
        }
        AppText(
            text = detail,
            color = AppTheme.colors.textSecondary,
            style = AppTheme.typography.body,
        )
        AppText(
            text = "无需上传人工凭证，不自动通过或发奖。",
            color = AppTheme.colors.textTertiary,
            style = AppTheme.typography.caption,
        )
    }
}

/**
 * RETURNED tasks list every submission, other statuses only the newest. The expanded flag starts
 * collapsed and is local, so it resets when this card leaves composition.
 */
@Composable
private fun TaskSubmissionHistory(progress: TaskProgress, client: TaskRepository?) {
    var historyExpanded by remember { mutableStateOf(false) }
    val history = if (progress.status == "RETURNED") progress.submissions else progress.submissions.take(1)
    if (history.isEmpty()) return
    AppCard(verticalArrangement = Arrangement.spacedBy(Dimens.spaceSm)) {
        AppButton(
            text = if (historyExpanded) "收起历史材料" else "查看历史材料版本",
            onClick = { historyExpanded = !historyExpanded },
            variant = ButtonVariant.Text,
            size = ButtonSize.Sm,
        )
        if (historyExpanded) {
            // asReversed puts the oldest version first and the newest last, given the newest-first
            // order of submissions.
            history.asReversed().forEach { historyProof ->
                AppText(
                    text = "材料版本 ${historyProof.version}",
                    style = AppTheme.typography.titleSmall,
                )
                historyProof.submittedAt?.let { time ->
                    AppText(
                        text = "提交于 ${DateFormats.formatDateTime(time)}",
                        color = AppTheme.colors.textTertiary,
                        style = AppTheme.typography.caption,
                    )
                }
                historyProof.reviewComment?.let { comment ->
                    AppText(
                        text = "审核意见：$comment",
                        style = AppTheme.typography.body,
                    )
                }
                // Each item is labeled with its requirement's label, or with the raw requirementId
                // when that requirement is no longer in progress.requirements.
                historyProof.items.forEach { item ->
                    val fieldLabel = progress.requirements
                        .firstOrNull { it.id == item.requirementId }?.label
                        ?: item.requirementId
                    AppText(
                        text = fieldLabel,
                        style = AppTheme.typography.caption,
                    )
                    item.comment?.let { comment ->
                        AppText(
                            text = comment,
                            style = AppTheme.typography.body,
                        )
                    }
                    item.images.forEach { image ->
                        PrivateEvidenceImage(image.reference, "历史私有凭证", client)
                    }
                }
            }
        }
    }
}

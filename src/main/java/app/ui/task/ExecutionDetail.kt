/*
 * The execution detail (参与详情) the graph's enrollment/{id} draws through WalletRouteContent: the
 * execution's summary with its task link to open or copy, each requirement with its evidence (text
 * typed in, images picked with the system picker, uploaded to the task's assets and shown from the
 * private read), submit while the execution allows it, abandon behind a confirmation, an appeal
 * where the execution allows one (submitAppealLambda), and the submission history, rewards and
 * appeals.
 */
package app.ui.task

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.api.TaskClient
import app.model.TaskEvidenceImage
import app.model.TaskProgress
import app.model.statusLabel
import app.net.ErrorMessages
import app.startup.LoadResult
import app.task.TaskStatusPresentation
import app.ui.components.ActionButton
import app.ui.components.AppCard
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.AppTextField
import app.ui.components.AppViewHeader
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.ConfirmDialog
import app.ui.components.EmptyState
import app.ui.components.LocalAppMessage
import app.ui.components.ScrollColumn
import app.ui.theme.AppTheme
import app.util.DateFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picks one of three views: the execution body, a loading line, or an empty state with retry; a
 * loaded detail takes precedence over loading, so a reload keeps the previous detail on screen
 * with state.error shown above it.
 */
@Composable
internal fun enrollmentDetailContent(
    taskClient: TaskClient,
    callbacks: ApplicationFormState,
    state: EnrollmentDetailState,
    onLoad: () -> Unit,
    onCancel: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenDetail: (String) -> Unit,
    onAddCoupon: (String) -> Unit,
    onOpenCategory: () -> Unit,
) {
    val progress = state.detail
    Column(Modifier.fillMaxSize()) {
        AppViewHeader(title = "参与详情", onBack = null, testTag = "enrollment-detail.header")
        when {
            // Callbacks are passed by position: onOpenAccount arrives as onOpenTasks, onOpenDetail
            // as onOpenTask, onAddCoupon as onOpenUrl and onOpenCategory as onOpenRewards.
            progress != null -> ExecutionBody(progress, taskClient, callbacks, state.error, onLoad, onCancel, onOpenAccount, onOpenDetail, onAddCoupon, onOpenCategory)
            // With no detail and no load running, the error text is shown, or "参与记录不存在" when there
            // is none.
            state.loading -> AppText("加载中…", Modifier.padding(AppTheme.dimens.pagePadding), color = AppTheme.colors.textMuted)
            else -> EmptyState(message = state.error ?: "参与记录不存在", actionLabel = "重试", onAction = onLoad)
        }
    }
}

/**
 * Local UI state (the abandon confirmation, the appeal text and flag, the requirement being
 * picked) lives here, while evidence values, the focused requirement and the busy flag live in the
 * shared ApplicationFormState; upload and submit both set busy, so while either runs the other is
 * refused or disabled.
 */
@Composable
private fun ExecutionBody(
    progress: TaskProgress,
    client: TaskClient,
    form: ApplicationFormState,
    error: String?,
    onLoad: () -> Unit,
    onCancel: () -> Unit,
    onOpenTasks: () -> Unit,
    onOpenTask: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onOpenRewards: () -> Unit,
) {
    val messages = LocalAppMessage.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // These remember calls have no keys, so they survive recompositions with a newer progress: a
    // typed appeal reason stays across a reload.
    var confirmAbandon by remember { mutableStateOf(false) }
    val appealReason = remember { mutableStateOf("") }
    val appealing = remember { mutableStateOf(false) }
    // The picker answers with the uri only; the requirement it was opened for is held here.
    var pickingCode by remember { mutableStateOf<String?>(null) }
    // The form follows the newest submission; local edits stay until another one appears.
    LaunchedEffect(progress) { form.onProgress(progress) }
    // canSubmit gates all editing (text fields, upload buttons and submit); without it the card
    // shows the submitted material read-only with a refresh button.
    val editable = progress.canSubmit

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val code = pickingCode ?: return@rememberLauncherForActivityResult
        // A cancelled pick gives a null uri; a busy form ignores the result so two uploads or an
        // upload and a submit never overlap.
        if (uri == null || form.busy) return@rememberLauncherForActivityResult
        form.busy = true
        scope.launch {
            // Read on the IO dispatcher; any exception, or a null stream, becomes null bytes.
            val bytes = withContext(Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            }
            // Null bytes skip the server and show "图片读取失败"; a successful upload puts the returned
            // image into the form for this requirement through replaceImage.
            when (val result = if (bytes == null) null else client.uploadExecutionAsset(progress.id, code, bytes)) {
                null -> messages.show("图片读取失败")
                is LoadResult.Success -> form.replaceImage(code, result.value, null)
                is LoadResult.Failure -> messages.show(ErrorMessages.format(result.error))
            }
            // Reset after each of the three outcomes, so a failed read or upload leaves the form
            // usable again.
            form.busy = false
        }
    }

    // Checks requirements in their listed order and stops at the first unmet one; setting
    // focusedCode turns that requirement's title red in the list below.
    fun submit() {
        val missing = progress.requirements.firstOrNull { !form.isRequirementMet(it) }
        if (missing != null) {
            form.focusedCode = missing.code
            messages.show("请按要求填写或上传：${missing.title}")
            return
        }
        // Set before the launch so the submit button disables and shows loading at once.
        form.busy = true
        scope.launch {
            when (val result = client.submitEvidence(progress.id, form.toRequirementModels(progress.requirements))) {
                is LoadResult.Success -> messages.show("材料已提交，等待验收")
                is LoadResult.Failure -> messages.show(ErrorMessages.format(result.error))
            }
            form.busy = false
            // Reloads after success or failure alike, so status and canSubmit reflect the server;
            // the new progress reaches the form through the LaunchedEffect above.
            onLoad()
        }
    }

    fun appeal() {
        // show returns Unit, so a blank reason shows the prompt and ends the function without
        // sending anything.
        if (appealReason.value.isBlank()) return messages.show("请填写申诉理由")
        // Set before launching so the appeal button disables immediately; submitAppealLambda
        // receives the same state holders along with onLoad.
        appealing.value = true
        scope.launch { submitAppealLambda(client, progress.id, messages, onLoad, appealReason, appealing) }
    }

    ScrollColumn(
        modifier = Modifier.fillMaxSize().padding(AppTheme.dimens.pagePadding),
        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.sectionSpacing),
    ) {
        // The error of the latest load, shown above the detail that was loaded before it.
        error?.let { AppText(it, color = AppTheme.colors.danger) }
        AppCard(verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                AppText(progress.title, Modifier.weight(1f), style = AppTheme.typography.title)
                AppTag(progress.statusText)
            }
            // The deadline is added only when set, e.g. "奖励 10" alone when submitDeadline is null.
            AppText("奖励 ${progress.rewardAmount}" + (progress.submitDeadline?.let { " · 截止 ${DateFormatter.format(it)}" } ?: ""), color = AppTheme.colors.textMuted)
            progress.rejectReason?.let { AppText("处理意见：$it", color = AppTheme.colors.danger) }
            // Both link buttons appear only when executionUrl is non-null; copying puts the plain
            // url on the clipboard and confirms with a message.
            progress.executionUrl?.let { url ->
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)) {
                    ActionButton("打开任务页面", { onOpenUrl(url) }, size = ButtonSize.Sm, testTag = null)
                    ActionButton("复制链接", { clipboard.setText(AnnotatedString(url)); messages.show("链接已复制") }, variant = ButtonVariant.Outline, size = ButtonSize.Sm, testTag = null)
                }
            }
            // A blank task id counts as absent, so the button is hidden.
            progress.taskDefinition?.id?.takeIf { it.isNotBlank() }?.let { taskId ->
                ActionButton("查看任务", { onOpenTask(taskId) }, variant = ButtonVariant.Text, size = ButtonSize.Sm, testTag = null)
            }
        }
        AppCard(verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)) {
            AppText(if (editable) "任务步骤与资料" else "已提交资料", style = AppTheme.typography.title)
            progress.requirements.forEach { requirement ->
                AppText(requirement.title, color = if (form.focusedCode == requirement.code) AppTheme.colors.danger else AppTheme.colors.text)
                if (requirement.instruction.isNotBlank()) AppText(requirement.instruction, color = AppTheme.colors.textMuted)
                // Only the "TEXT" kind gets a text field; every other kind is handled as images.
                if (requirement.kind == "TEXT") {
                    AppTextField(
                        value = form.textValues[requirement.code].orEmpty(),
                        onValueChange = { form.setText(requirement.code, it) },
                        placeholder = requirement.title,
                        enabled = editable && !form.busy,
                    )
                } else {
                    val images = form.imageValues[requirement.code].orEmpty()
                    Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)) {
                        images.forEach { EvidenceThumbnail(it, client) }
                    }
                    // E.g. "已传 1/3 张"; the upload button below hides once images reach maxCount,
                    // and shows only while the execution is editable.
                    AppText("已传 ${images.size}/${requirement.maxCount} 张", color = AppTheme.colors.textMuted)
                    if (editable && images.size < requirement.maxCount) {
                        // Only the requirement being uploaded shows the uploading label; every
                        // upload button is disabled while the form is busy.
                        ActionButton(
                            if (form.busy && pickingCode == requirement.code) "图片上传中…" else "上传${requirement.title}",
                            {
                                // Recorded before launching because the picker result carries only
                                // the uri.
                                pickingCode = requirement.code
                                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            },
                            variant = ButtonVariant.Outline, size = ButtonSize.Sm, enabled = !form.busy, testTag = null,
                        )
                    }
                }
            }
            if (editable) {
                // "补交材料" when the status is RETURNED, otherwise "提交全部材料".
                ActionButton(if (progress.status == "RETURNED") "补交材料" else "提交全部材料", ::submit, enabled = !form.busy, loading = form.busy, testTag = "enrollment-detail.submit")
            } else {
                ActionButton("刷新验收进度", onLoad, variant = ButtonVariant.Outline, testTag = null)
            }
        }
        // The submission history card is drawn only when there is at least one submission.
        if (progress.submissions.isNotEmpty()) {
            AppCard(verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)) {
                AppText("提交记录", style = AppTheme.typography.title)
                progress.submissions.forEach { submission ->
                    AppText("材料版本 ${submission.version} · ${TaskStatusPresentation.executionStatusLabel(submission.status)}" + (submission.submittedAt?.let { " · ${DateFormatter.format(it)}" } ?: ""))
                    submission.reason?.let { AppText("审核意见：$it", color = AppTheme.colors.textMuted) }
                }
            }
        }
        if (progress.rewardStatus != null) {
            AppCard(verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)) {
                // A null confirmed amount shows as 0.
                AppText("奖励 ${progress.confirmedRewardAmount ?: 0} · ${statusLabel(progress.rewardStatus, forReview = false)}", style = AppTheme.typography.title)
                progress.rewardError?.let { AppText(it, color = AppTheme.colors.danger) }
                ActionButton("查看奖励流水", onOpenRewards, variant = ButtonVariant.Text, size = ButtonSize.Sm, testTag = null)
            }
        }
        // The card shows when an appeal is allowed or earlier appeals exist; the input and button
        // appear only while canAppeal holds.
        if (progress.canAppeal || progress.appeals.isNotEmpty()) {
            AppCard(verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)) {
                AppText("申诉", style = AppTheme.typography.title)
                progress.appeals.forEach { appeal ->
                    AppText("${statusLabel(appeal.status, forReview = true)} · ${appeal.reason}" + (appeal.resolution?.let { " · $it" } ?: ""))
                }
                if (progress.canAppeal) {
                    AppTextField(value = appealReason.value, onValueChange = { appealReason.value = it }, placeholder = "申诉理由")
                    ActionButton("提交申诉", ::appeal, variant = ButtonVariant.Outline, size = ButtonSize.Sm, enabled = !appealing.value, testTag = null)
                }
            }
        }
        if (progress.canAbandon) {
            ActionButton("放弃执行", { confirmAbandon = true }, variant = ButtonVariant.Text, testTag = "enrollment-detail.abandon")
        }
        // These three statuses also offer a way to other tasks.
        if (progress.status in setOf("ABANDONED", "CANCELED", "EXPIRED")) {
            ActionButton("去做其他任务", onOpenTasks, variant = ButtonVariant.Outline, testTag = null)
        }
    }
    // The dialog closes before onCancel runs, and it has no loading state of its own.
    if (confirmAbandon) {
        ConfirmDialog(
            title = "放弃执行",
            message = "放弃后释放名额，同一批次不可重新领取，是否继续？",
            onConfirm = { confirmAbandon = false; onCancel() },
            onDismiss = { confirmAbandon = false },
            confirmText = "放弃执行",
            danger = true,
        )
    }
}

/** An uploaded evidence image, read back through the private asset read. */
@Composable
private fun EvidenceThumbnail(image: TaskEvidenceImage, client: TaskClient) {
    // Keyed on the image id, so a different image starts again from no bitmap and the text label.
    var bitmap by remember(image.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(image.id) {
        // A failed download keeps the text label; decoding runs on the Default dispatcher, and
        // bytes that do not decode give null, which also keeps the label.
        val bytes = (client.downloadAsset(image.id) as? LoadResult.Success)?.value ?: return@LaunchedEffect
        bitmap = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
    }
    // Shown at 72 dp once decoded, otherwise as "图片" followed by the asset id.
    bitmap?.let { Image(it, contentDescription = "凭证图片", modifier = Modifier.size(72.dp)) }
        ?: AppText("图片 ${image.id}", color = AppTheme.colors.textMuted)
}

/*
 * Renders the evidence section of a task: a header with progress or submission status, then one
 * block per requirement, holding either a text field or image slots with an optional sample image.
 * The class takes every piece of state in its constructor and reads it during composition. It
 * reads ApplicationFormState while editing or busy, and the Submission when read-only. User
 * actions go to companion helpers that forward to form-state methods or to launchImagePickerAction
 * and uploadEvidenceBytesAction. Each requirement block also writes its layout coordinates into
 * the shared coordinates map, keyed by item code.
 */
package app.ui.task

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import app.model.Submission
import app.model.TaskEvidenceItem
import app.model.TaskProgress
import app.model.EvidenceImage
import app.api.TaskClient
import app.ui.components.AppButton
import app.ui.components.AppMessageState
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.ErrorNotice
import app.ui.components.TextInputField
import app.theme.AppDimens
import app.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import app.reader.DateFormatter

/**
 * editable selects between the input UI and the read-only view, and it is also passed on to the
 * picker and upload actions. The MutableState holders and the coordinates map are shared with the
 * caller, so writes made here are visible outside this class.
 */
internal class TaskEvidenceContent(
    private val editable: Boolean,
    private val formState: ApplicationFormState,
    private val submission: Submission?,
    private val footer: @Composable () -> Unit,
    private val task: TaskProgress,
    private val coordinates: MutableMap<String, LayoutCoordinates>,
    private val messageState: AppMessageState,
    private val nameState: MutableState<String?>,
    private val errorState: MutableState<EvidenceErrorMessage?>,
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val client: TaskClient,
    private val scope: CoroutineScope,
    private val taskId: String
) {
    /**
     * Declared as a ColumnScope extension, so callers must invoke it inside a Column. Its children
     * stack in that column, and the weight modifiers used below belong to the inner Rows and
     * Columns.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppText(
                text = if (editable) {
                    "任务步骤与资料"
                } else {
                    "已提交资料"
                },
                modifier = Modifier.weight(1.0f),
                style = AppTheme.typography.title
            )
            // The summary is picked by case. When editable, it counts the requirements that
            // formState reports as met, so 3 of 5 met reads "已填写 3 / 5 项". When read-only and
            // busy, it shows the success label. Otherwise it shows "版本 v" plus the submission
            // version, or an empty string when there is no submission.
            val summary = if (editable) {
                val filledCount = task.requirements.count { formState.isRequirementMet(it) }
                "已填写 " + filledCount + " / " + task.requirements.size + " 项"
            } else if (formState.isBusy) {
                "提交成功"
            } else {
                (if (submission != null) "版本 v" + submission.version else null) ?: ""
            }
            AppText(
                text = summary,
                color = AppTheme.colors.textTertiary,
                style = AppTheme.typography.caption
            )
        }
        // The submission time appears only in the settled read-only state, and only when the
        // submission carries a submittedAt value.
        if (!editable && !formState.isBusy) {
            val submittedAt = submission?.submittedAt
            if (submittedAt != null) {
                AppText(
                    text = "提交于 " + DateFormatter.format(submittedAt),
                    color = AppTheme.colors.textTertiary,
                    style = AppTheme.typography.caption
                )
            }
        }
        // The caller's footer is composed only in edit mode, between the header and the
        // requirement list.
        if (editable) {
            footer()
        }
        // The empty-state text appears only when read-only, not busy and without a submission. A
        // busy read-only view still lists requirements, because their values then come from
        // formState instead of the submission.
        if (!editable && submission == null && !formState.isBusy) {
            AppText(
                text = "暂无已提交资料",
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.body
            )
        } else {
            // Each requirement column reports its coordinates on every layout pass. Writes into
            // the map are keyed by item code, so the map always holds the latest position of each
            // rendered requirement.
            task.requirements.forEachIndexed { index, item ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { recordPosition(coordinates, item, it) },
                    verticalArrangement = Arrangement.spacedBy(AppDimens.spaceSm),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Step numbers are offset by two from the list index, so the first requirement
                    // (index 0) is headed 2 and the third is headed 4.
                    TaskStepHeading(index + 2, item.title)
                    // The description is hidden when blank or identical to the title
                    val description = item.description.takeUnless {
                        it.isBlank() || it.trim() == item.title.trim()
                    }
                    if (description != null) {
                        AppText(
                            text = description,
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.typography.body
                        )
                    }
                    // The value shown in read-only mode comes from values built from the form
                    // state while busy, and from the saved submission otherwise. It is null when
                    // neither source has an entry for this item code, and the views below then
                    // fall back to empty text or an empty image list.
                    val value = if (formState.isBusy) {
                        formState.buildValues(task.requirements).firstOrNull { it.itemCode == item.code }
                    } else {
                        submission?.values?.firstOrNull { it.itemCode == item.code }
                    }
                    // Only the exact type string "TEXT" gets a text field or text output. Every
                    // other type, including unknown ones, falls through to the image layout.
                    if (item.type == "TEXT") {
                        if (editable) {
                            // The field reads its value back from formState.texts, so an edit
                            // rejected by saveInputText leaves the shown text unchanged. The
                            // inline error appears only for the item that formState marks as
                            // missing, and the field is disabled while a submission is in flight.
                            TextInputField(
                                value = formState.texts[item.code] ?: "",
                                onValueChange = { saveInputText(formState, item, it) },
                                placeholder = "请填写" + item.title,
                                label = item.title,
                                singleLine = false,
                                isPassword = false,
                                error = if (formState.missingItemCode == item.code) "请填写" + item.title else null,
                                enabled = !formState.isSubmitting,
                                testTag = "task-evidence.task-evidence.input"
                            )
                        } else {
                            AppText(
                                text = value?.text ?: "",
                                style = AppTheme.typography.body
                            )
                        }
                    } else {
                        // Edit mode shows the images held in the form state for this item.
                        // Read-only mode shows the images in the resolved value. Both fall back to
                        // an empty list.
                        val images = if (editable) {
                            formState.images[item.code] ?: emptyList()
                        } else {
                            value?.images ?: emptyList()
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(AppDimens.spaceMd),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A null or blank sampleUrl hides the sample column entirely. When it
                            // is present, both columns have weight 1 and split the row evenly.
                            // Without it, the user's own column takes the full width.
                            val sampleUrl = item.sampleUrl.takeUnless { it == null || it.isBlank() }
                            if (sampleUrl != null) {
                                Column(
                                    modifier = Modifier.weight(1.0f),
                                    verticalArrangement = Arrangement.spacedBy(AppDimens.spaceSm),
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    AppText(
                                        text = "合格示例",
                                        color = AppTheme.colors.textTertiary,
                                        style = AppTheme.typography.caption
                                    )
                                    // 0.5294118f is a 9:17 aspect ratio
                                    TaskEvidenceImage(
                                        sampleUrl,
                                        item.title + "合格示例",
                                        aspectRatio = 0.5294118f
                                    )
                                }
                            }
                            Column(
                                modifier = Modifier.weight(1.0f),
                                verticalArrangement = Arrangement.spacedBy(AppDimens.spaceSm),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The caption counts the images currently shown against the item's
                                // allowed range, for example "我的凭证 1 张 · 要求 1～3 张" for one image
                                // on an item allowing 1 to 3.
                                AppText(
                                    text = "我的凭证 " + images.size + " 张 · 要求 " + item.minCount + "～" + item.maxCount + " 张",
                                    color = AppTheme.colors.textTertiary,
                                    style = AppTheme.typography.caption
                                )
                                for (image in images) {
                                    // Unlike the sample image, the evidence image call passes the
                                    // TaskClient along.
                                    TaskEvidenceImage(image.url, item.title + "凭证", client, 0.5294118f)
                                    if (editable) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            // Replace passes both the item code and this image's
                                            // code to the picker action. The add action further
                                            // down passes only the item code.
                                            AppButton(
                                                text = "替换",
                                                onClick = {
                                                    pickPhotoAction(
                                                        item,
                                                        image,
                                                        formState,
                                                        editable,
                                                        messageState,
                                                        launcher,
                                                        nameState,
                                                        errorState
                                                    )
                                                },
                                                variant = ButtonVariant.Text,
                                                size = ButtonSize.Sm,
                                                enabled = !formState.isSubmitting
                                            )
                                            // Removing is blocked while submitting, and also while
                                            // any item, not only this one, has a failed upload
                                            // waiting for retry or cancel.
                                            AppButton(
                                                text = "移除这张",
                                                onClick = { removeImage(formState, item, image) },
                                                variant = ButtonVariant.Text,
                                                size = ButtonSize.Sm,
                                                enabled = !formState.isSubmitting && formState.failedItemCode == null
                                            )
                                        }
                                    }
                                }
                                // The branch order decides what appears under the images. An item
                                // that is processing shows a busy action whose click does nothing.
                                // Otherwise, in edit mode with room left, it shows the picker:
                                // with maxCount 3 and one image the hint reads "还可上传 2 张". When
                                // neither applies and there are no images, it shows a "nothing
                                // uploaded" caption. A full slot list shows none of these.
                                if (formState.processingItemCode == item.code) {
                                    EvidenceUploadAction("图片处理中…", "请保留当前页面", false, { noop() })
                                } else if (editable && images.size < item.maxCount) {
                                    EvidenceUploadAction(
                                        "选择截图",
                                        "还可上传 " + (item.maxCount - images.size) + " 张",
                                        !formState.isSubmitting
                                    ) {
                                        launchPicker(
                                            item,
                                            formState,
                                            editable,
                                            messageState,
                                            launcher,
                                            nameState,
                                            errorState
                                        )
                                    }
                                } else if (images.isEmpty()) {
                                    AppText(
                                        text = "尚未上传凭证",
                                        color = AppTheme.colors.textTertiary,
                                        style = AppTheme.typography.caption
                                    )
                                }
                            }
                        }
                        // The missing-evidence warning for image items sits below the row, outside
                        // the image column, so it spans the full width.
                        if (formState.missingItemCode == item.code) {
                            AppText(
                                text = "请按要求上传完整有效的" + item.title,
                                color = AppTheme.colors.danger,
                                style = AppTheme.typography.caption
                            )
                        }
                    }
                    // The failure notice is checked for every item type, after the type-specific
                    // UI. It embeds formState.uploadError and offers a retry and a cancel, both
                    // disabled while a submission is running.
                    if (formState.failedItemCode == item.code) {
                        ErrorNotice("上传失败：" + formState.uploadError + "。其他资料与原图已保留。")
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(AppDimens.spaceSm),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Retry resends the bytes kept in formState. See uploadBytes for what
                            // happens when none are kept.
                            AppButton(
                                text = "重新上传",
                                onClick = { uploadBytes(formState, item, client, editable, task, scope, taskId) },
                                variant = ButtonVariant.Ghost,
                                size = ButtonSize.Sm,
                                enabled = !formState.isSubmitting
                            )
                            AppButton(
                                text = "取消本次上传",
                                onClick = { cancelUpload(formState) },
                                variant = ButtonVariant.Text,
                                size = ButtonSize.Sm,
                                enabled = !formState.isSubmitting
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The helpers are stateless: every piece of state arrives as a parameter, so the click lambdas
     * above capture only the values they pass in.
     */
    companion object {
        /**
         * Edits that would make the text longer than 2000 characters are dropped whole rather than
         * truncated. Pasting a 2001-character string therefore keeps the previous value, and 2000
         * characters is still accepted.
         */
        private fun saveInputText(formState: ApplicationFormState, item: TaskEvidenceItem, text: String) {
            if (text.length > 2000) {
                return
            }
            formState.setText(item.code, text)
        }

        /**
         * This forwards to launchImagePickerAction with the image code as the last argument, which
         * distinguishes a replacement from a new pick.
         */
        private fun pickPhotoAction(
            item: TaskEvidenceItem,
            image: EvidenceImage,
            formState: ApplicationFormState,
            editable: Boolean,
            messageState: AppMessageState,
            launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
            nameState: MutableState<String?>,
            errorState: MutableState<EvidenceErrorMessage?>
        ) {
            launchImagePickerAction(
                formState,
                editable,
                messageState,
                launcher,
                nameState,
                errorState,
                item.code,
                image.code
            )
        }

        /**
         * Removal is keyed by both item code and image code, so only the chosen image in that
         * item's list is targeted.
         */
        private fun removeImage(formState: ApplicationFormState, item: TaskEvidenceItem, image: EvidenceImage) {
            formState.removeImage(item.code, image.code)
        }

        /**
         * This serves as the click handler for the processing placeholder, so tapping it while an
         * image is being processed has no effect.
         */
        private fun noop() {
        }

        /**
         * This opens the picker for a new image on the item, leaving out the image-code argument
         * that pickPhotoAction passes.
         */
        private fun launchPicker(
            item: TaskEvidenceItem,
            formState: ApplicationFormState,
            editable: Boolean,
            messageState: AppMessageState,
            launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
            nameState: MutableState<String?>,
            errorState: MutableState<EvidenceErrorMessage?>
        ) {
            launchImagePickerAction(
                formState,
                editable,
                messageState,
                launcher,
                nameState,
                errorState,
                item.code
            )
        }

        /**
         * When formState holds no pending bytes, the early return makes retry do nothing.
         * Otherwise the same bytes and the stored fileName are sent again for this item, scoped to
         * taskId.
         */
        private fun uploadBytes(
            formState: ApplicationFormState,
            item: TaskEvidenceItem,
            client: TaskClient,
            editable: Boolean,
            task: TaskProgress,
            scope: CoroutineScope,
            taskId: String
        ) {
            val pendingBytes = formState.bytes ?: return
            uploadEvidenceBytesAction(
                client,
                formState,
                editable,
                task,
                scope,
                taskId,
                item.code,
                pendingBytes,
                formState.fileName
            )
        }

        /**
         * Cancelling leaves the upload state to formState.clearDetails. The notice text promises
         * that other entries and the original image are kept.
         */
        private fun cancelUpload(formState: ApplicationFormState) {
            formState.clearDetails()
        }

        /**
         * put overwrites any earlier entry for the same item code, so each code maps to the most
         * recent layout coordinates reported.
         */
        private fun recordPosition(
            coordinates: MutableMap<String, LayoutCoordinates>,
            item: TaskEvidenceItem,
            it: LayoutCoordinates
        ) {
            coordinates.put(item.code, it)
        }
    }
}

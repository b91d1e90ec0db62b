/*
 * Lets the user pick one image at a time, reads its bytes off the main thread, uploads them
 * through the client and reports the grown id list upward. The component never mutates ids; it
 * builds a copy with the new upload result appended and hands it to onChange, so the caller must
 * pass that array back for the count and limit to update. A local uploading flag blocks
 * overlapping picks and drives the button labels.
 */
package app.ui.task

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.api.TaskClient
import app.model.TaskEnrollmentField
import app.ui.components.ImageReader
import app.ui.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.LocalAppMessage
import app.net.ErrorMessages
import app.startup.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Composable
internal fun TaskEnrollmentImageField(
    field: TaskEnrollmentField,
    ids: JSONArray,
    client: TaskClient?,
    taskId: String,
    enabled: Boolean,
    versionId: String,
    onChange: (JSONArray) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val navStatus = LocalAppMessage.current
    // Set before the upload coroutine starts and cleared only when it ends, so at most one upload
    // runs at a time.
    var uploading by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            if (uri != null && client != null && !uploading && enabled) {
                uploading = true
                scope.launch {
                    try {
                        val bytes = withContext(Dispatchers.IO) { ImageReader.readBytes(context, uri) }
                        // Unreadable bytes show a message and stop here; the finally block still
                        // clears the flag.
                        if (bytes == null) {
                            navStatus.show("图片读取失败")
                            return@launch
                        }
                        when (val result = client.uploadAsset(taskId, field.code, bytes, versionId)) {
                            is LoadResult.Success -> {
                                // Copy so the caller's array is left untouched
                                val next = JSONArray(ids.toString()).apply { put(result.value) }
                                // This is the only path that adds an id, so the shown count
                                // depends on the caller feeding next back in.
                                onChange(next)
                            }
                            is LoadResult.Failure -> navStatus.show(ErrorMessages.format(result.error))
                        }
                    } finally {
                        // Runs on success, failure, early return or exception, so the buttons
                        // never stay stuck in the loading state.
                        uploading = false
                    }
                }
            }
        },
    )

    AppText(
        "${field.title} · 已上传 ${ids.length()} 张",
        color = AppTheme.colors.textSecondary,
        style = AppTheme.typography.bodySmall,
    )
    // Caps uploads at six: with five ids the button is enabled, and once the caller passes back
    // six, it disables.
    ActionButton(
        text = if (uploading) "上传中…" else "选择私有图片",
        onClick = {
            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        enabled = enabled && !uploading && client != null && ids.length() < 6,
        loading = uploading,
        testTag = "task-enrollment-image-field.task-enrollment-image-field.button",
    )
    // Clearing replaces the list with an empty array through onChange and is blocked mid-upload.
    if (ids.length() > 0) {
        ActionButton(
            text = "清除所选附件",
            onClick = { onChange(JSONArray()) },
            variant = ButtonVariant.Text,
            enabled = enabled && !uploading,
            testTag = "task-enrollment-image-field.task-enrollment-image-field.button-2",
            size = ButtonSize.Sm,
        )
    }
}

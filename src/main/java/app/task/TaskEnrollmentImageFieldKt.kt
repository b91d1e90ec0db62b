/*
 * Renders an enrollment form field where the user picks private images, uploads each one and keeps
 * the returned ids in a JSONArray. The composable shows the upload count and two buttons. The
 * photo picker's result is passed to pickAndUpload, which reads the bytes, calls the repository
 * and reports a new array through onChange. A shared uploading flag disables the buttons while a
 * request runs. The caller owns ids and must pass back the array given to onChange, or the count
 * never grows.
 */
package app.task

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import app.ads.TaskRepository
import app.composer.ImageFiles
import app.model.TaskEnrollmentField
import app.net.ErrorMessages
import app.startup.LoadResult
import app.ui.components.AppBlockButton
import app.ui.components.AppText2
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.LocalAppMessage
import app.ui.components.NotifyState
import app.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

@Composable
public fun TaskEnrollmentImageField(
    field: TaskEnrollmentField,
    ids: JSONArray,
    repository: TaskRepository?,
    taskId: String,
    enabled: Boolean,
    privacy: String?,
    onChange: (JSONArray) -> Unit,
) {
    val ctx: Context = LocalContext.current
    val scope: CoroutineScope = rememberCoroutineScope()
    val notify: NotifyState = LocalAppMessage.current
    // Kept across recompositions by remember; pickAndUpload sets it before launching and clears it
    // in finally, so the buttons come back even after a failure or an early return.
    val uploading: MutableState<Boolean> = remember { mutableStateOf(false) }
    // The picker hands back a null Uri when the user cancels, and pickAndUpload ignores that case.
    val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?> = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        pickAndUpload(repository, enabled, scope, uploading, notify, taskId, field, privacy, ids, onChange, ctx, uri)
    }
    AppText2.Text(
        text = "${field.title} · 已上传 ${ids.length()} 张",
        color = AppTheme.colors.labelText,
        style = AppTheme.type.label,
    )
    // Picking is offered only below six stored ids; with five ids one more pick is allowed, and
    // with six the button is disabled.
    AppBlockButton(
        text = if (uploading.value) "上传中…" else "选择私有图片",
        onClick = {
            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        enabled = enabled && !uploading.value && repository != null && ids.length() < 6,
        loading = uploading.value,
        testTag = "task-enrollment-image-field.task-enrollment-image-field.button",
    )
    // The clear button appears only when there is something to clear, and it replaces the whole
    // list with an empty array.
    if (ids.length() > 0) {
        AppBlockButton(
            text = "清除所选附件",
            onClick = { onChange(JSONArray()) },
            enabled = enabled && !uploading.value,
            style = ButtonStyle.Text,
            size = ButtonSize.Sm,
            testTag = "task-enrollment-image-field.task-enrollment-image-field.button-2",
        )
    }
}

// Reads the picked image off the main thread, uploads it and appends the returned id to the list.
private fun pickAndUpload(
    repo: TaskRepository?,
    enabled: Boolean,
    scope: CoroutineScope,
    uploading: MutableState<Boolean>,
    notify: NotifyState,
    taskId: String,
    field: TaskEnrollmentField,
    privacy: String?,
    ids: JSONArray,
    onChange: (JSONArray) -> Unit,
    ctx: Context,
    uri: Uri?,
) {
    // These checks are repeated because enabled or uploading may change between opening the picker
    // and receiving its result.
    if (uri == null || repo == null || uploading.value || !enabled) {
        return
    }
    uploading.value = true
    scope.launch {
        try {
            // Only the file read runs on Dispatchers.IO; the upload call and the state updates run
            // on the scope's own dispatcher.
            val bytes: ByteArray? = withContext(Dispatchers.IO) {
                ImageFiles.readBytes(ctx, uri)
            }
            if (bytes == null) {
                notify.showError("图片读取失败")
                // Returning here still runs the finally block, so the uploading flag is reset.
                return@launch
            }
            val result = repo.uploadEnrollmentImage(taskId, field.code, bytes, privacy)
            when (result) {
                is LoadResult.Success -> {
                    // Copies ids by reparsing its JSON text, so the caller's array is never
                    // mutated; for example, ["a"] becomes a new array ["a", newId].
                    val next: JSONArray = JSONArray(ids.toString())
                    next.put(result.data)
                    onChange(next)
                }
                is LoadResult.Failure -> {
                    notify.showError(ErrorMessages.Text.describe(result.error))
                }
            }
        } finally {
            uploading.value = false
        }
    }
}

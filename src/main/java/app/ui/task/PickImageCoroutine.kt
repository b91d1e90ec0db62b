/*
 * Reads a picked image on the IO dispatcher and resets the draft's validating flag and error code.
 * It then hands the bytes, the field id and the file name to the shared upload action. The draft,
 * the repository and the scope are passed through, so the upload updates the same state.
 */
package app.ui.task

import android.content.Context
import android.net.Uri
import app.model.TaskProgress
import app.repo.TaskRepository
import app.ui.components.AppMessageState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PickImageCoroutine(
    private val state: TaskEvidenceDraft,
    private val messageState: AppMessageState,
    private val fieldId: String,
    private val fileName: String,
    private val context: Context,
    private val uri: Uri,
    private val taskRepository: TaskRepository,
    private val allowed: Boolean,
    private val progress: TaskProgress,
    private val scope: CoroutineScope,
    private val taskId: String,
) {
    suspend fun invoke() {
        val bytes = try {
            withContext(Dispatchers.IO) {
                ReadImageBytesCoroutine(context, uri).invoke()
            }
        } finally {
            state.setValidating(false)
            state.setErrorCode(null)
        }
        // A null read shows an error message and returns before any upload starts.
        if (bytes == null) {
            messageState.showError("图片读取失败，请重新选择")
            return
        }
        uploadEvidenceBytesAction(
            taskRepository,
            state,
            allowed,
            progress,
            scope,
            taskId,
            fieldId,
            bytes,
            fileName,
        )
    }
}

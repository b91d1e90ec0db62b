/*
 * Sends an appeal for the execution with the current reason text, then reports the outcome and
 * always clears the submitting flag.
 */
package app.ui.task

import androidx.compose.runtime.MutableState
import app.api.TaskClient
import app.net.ErrorMessages
import app.startup.LoadResult
import app.ui.components.AppMessageState
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.submitAppealLambda(
    api: TaskClient,
    executionId: String,
    appMessage: AppMessageState,
    onSuccess: () -> Unit,
    reasonState: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    try {
        when (val result = api.appeal(executionId, reasonState.value)) {
            is LoadResult.Success -> {
                // The reason is cleared only on success, so a failed appeal keeps the typed text
                // for another try.
                reasonState.value = ""
                appMessage.show("申诉已提交")
                onSuccess()
            }

            is LoadResult.Failure -> appMessage.show(ErrorMessages.messageOf(result.error))
        }
    } finally {
        // Inside finally, so a thrown error or cancellation still resets the flag.
        submitting.value = false
    }
}

/*
 * Sends the complaint reason for one task through the repository and reports the outcome through
 * the notifier. The busy flag is reset in every case, including when the call throws.
 */
package app.task

import androidx.compose.runtime.MutableState
import app.ads.TaskRepository
import app.net.ErrorMessages
import app.startup.LoadResult
import app.ui.components.NotifyState

class SubmitComplaint(
    private val repository: TaskRepository,
    private val taskId: String,
    private val notify: NotifyState,
    private val onSuccess: () -> Unit,
    private val reason: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            when (val result = repository.submitComplaint(taskId, reason.value)) {
                is LoadResult.Success -> {
                    // The reason is cleared only on success, so a failed submission keeps the
                    // typed text for another try.
                    reason.value = ""
                    notify.show("申诉已提交")
                    onSuccess()
                }
                is LoadResult.Failure -> notify.show(ErrorMessages.TextFormat.format(result.error))
            }
        } finally {
            busy.value = false
        }
    }
}

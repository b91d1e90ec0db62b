/*
 * Claims the task whose id is read from its JSON, then routes the result. Success shows a notice
 * and passes the claim data on; failure either calls the separate callback or shows the formatted
 * error. The busy flag is always reset in the finally block.
 */
package app.task

import androidx.compose.runtime.MutableState
import app.ads.TaskRepository
import app.net.ErrorMessages
import app.startup.LoadResult
import app.ui.components.NotifyState
import org.json.JSONObject

class ClaimTaskCoroutine(
    private val repository: TaskRepository,
    private val task: JSONObject,
    private val notify: NotifyState,
    private val onClaimed: (ClaimTaskResult) -> Unit,
    private val onAlreadyClaimed: () -> Unit,
    private val count: MutableState<Int>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // getString throws if the JSON has no id, which skips the when branches but still runs
            // the finally block.
            when (val result = repository.claimTask(task.getString("id"))) {
                is LoadResult.Success -> {
                    notify.show("已领取，开始完成任务")
                    onClaimed(result.data)
                }
                is LoadResult.Failure -> {
                    // Error code 20011 is handed to its own callback instead of being shown as a message
                    if (result.error.code == 20011) {
                        onAlreadyClaimed()
                    } else {
                        notify.show(ErrorMessages.TextFormat.format(result.error))
                    }
                    // Every failure, including code 20011, raises the counter by one, for example
                    // from 2 to 3.
                    count.value = count.value + 1
                }
            }
        } finally {
            busy.value = false
        }
    }
}

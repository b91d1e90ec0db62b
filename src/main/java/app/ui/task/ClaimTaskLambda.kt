/*
 * Claims an issue through the task client and shows a message on success before handing the
 * returned string to onClaimed. On failure it either calls onAlreadyClaimed or shows the mapped
 * error, and the submitting flag is always cleared.
 */
package app.ui.task

import androidx.compose.runtime.MutableState
import app.api.TaskClient
import app.net.ErrorMessages
import app.startup.LoadResult
import app.ui.components.NotifyState
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.claimTaskLambda(
    api: TaskClient,
    issueId: String,
    appMessage: NotifyState,
    onClaimed: (String) -> Unit,
    onAlreadyClaimed: () -> Unit,
    pageIndex: MutableState<Int>,
    submitting: MutableState<Boolean>,
) {
    try {
        when (val result = api.claimIssue(issueId)) {
            is LoadResult.Success -> {
                appMessage.show("已领取，开始完成任务")
                onClaimed(result.data)
            }

            is LoadResult.Failure -> {
                // Error code 20011 goes to its own callback instead of a message
                if (result.error.code == 20011) {
                    onAlreadyClaimed()
                } else {
                    appMessage.show(ErrorMessages.messageOf(result.error))
                }
                // Runs after either failure branch, so pageIndex grows by one on any failure;
                // success leaves it unchanged.
                pageIndex.value++
            }
        }
    } finally {
        // Inside finally, so the flag resets even when claimIssue throws or the coroutine is
        // cancelled.
        submitting.value = false
    }
}

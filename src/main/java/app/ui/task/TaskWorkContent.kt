/*
 * Shows one task record, held as a JSON object, inside a column: the title with a status tag, the
 * record id and creation time, any reason, each answer with a loader for private values, and a
 * link to the related task. The caller owns all the state: the reason text, a map of loaded answer
 * values keyed by "id:code", the loading flag and the message shown on failure. Because that state
 * lives outside this function, it survives recomposition and is shared with the rest of the
 * screen. Private values are fetched in the caller's coroutine scope. The task link resets the
 * reason and the loaded answers before handing the task id to onTaskSelected.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.api.TaskClient
import app.net.ErrorMessages
import app.util.DateFormatter
import app.startup.LoadResult
import app.theme.AppDimens
import app.ui.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppColor
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.DividerHelper
import app.ui.components.TextInputField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun ColumnScope.TaskWorkContent(
    task: JSONObject,
    reasonState: MutableState<String>,
    answers: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    api: TaskClient,
    loadingState: MutableState<Boolean>,
    messageState: MutableState<String>,
    onTaskSelected: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        AppText(
            text = task.optJSONObject("definition")?.optString("title").orEmpty(),
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.cardTitle,
        )
        // The colour is picked from the raw status string, so "ENROLLMENT_REJECTED" gives Danger,
        // and any status not listed here, including an empty one, falls back to Brand.
        AppTag(
            text = parseStatusLabel(task.optString("status")),
            color = when (task.optString("status")) {
                "APPROVED", "ENROLLED" -> AppColor.Success
                "REJECTED", "ENROLLMENT_REJECTED" -> AppColor.Danger
                "CANCELED", "EXPIRED" -> AppColor.Muted
                else -> AppColor.Brand
            },
            testTag = "task-work-screens.load.tag",
        )
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppDimens.itemSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        AppText(
            text = "记录 ${task.optString("id")}",
            modifier = Modifier.weight(1f),
            color = AppTheme.colors.textMuted,
            style = AppTheme.typography.caption,
        )
        // optString turns a JSON null into the text "null", so that text and blank values are
        // filtered out and no date is shown for them.
        task.optString("created_at").takeIf { it.isNotBlank() && it != "null" }?.let { createdAt ->
            AppText(
                text = DateFormatter.format(createdAt),
                color = AppTheme.colors.textMuted,
                style = AppTheme.typography.caption,
            )
        }
    }

    task.optString("reason").takeIf { it.isNotBlank() && it != "null" }?.let { reason ->
        AppText(reason)
    }

    val items = task.parseJsonList("answers")
    // The reason field appears only when at least one answer is private, because only the private
    // answers' buttons send a reason.
    if (items.any { it.optBoolean("private") }) {
        TextInputField(
            value = reasonState.value,
            onValueChange = { reasonState.value = it },
            label = "说明操作理由",
            placeholder = "查看理由",
            testTag = "task-work-screens.load.input",
        )
    }

    items.forEach { answer ->
        val code = answer.getString("code")
        // The key joins the task id and the code, so with id 42 and code "email" it is "42:email",
        // and a value loaded for one record is not shown for another record with the same code.
        val key = task.getString("id") + ":" + code
        // A value loaded through the button takes precedence over the value in the JSON; until one
        // is loaded, the answer shows whatever the record carries.
        val value = answers[key] ?: answer.opt("value")
        AppText("$code：$value")
        if (answer.optBoolean("private")) {
            // Loads the full value of a private answer, giving the entered reason
            ActionButton(
                text = "查看完整资料",
                onClick = {
                    loadingState.value = true
                    scope.launch {
                        try {
                            // The current reason text is sent with the request, and the button
                            // stays disabled while that text is blank.
                            val result = api.getPrivateEnrollment(task.getString("id"), code, reasonState.value)
                            when (result) {
                                is LoadResult.Success -> answers[key] = result.data.opt("value")?.toString().orEmpty()
                                is LoadResult.Failure -> messageState.value = ErrorMessages.format(result.error)
                            }
                        } finally {
                            // Clearing the flag in finally covers success, a failure result and a
                            // thrown exception alike, which re-enables every load button, since
                            // all of them share this one flag.
                            loadingState.value = false
                        }
                    }
                },
                size = ButtonSize.Sm,
                enabled = !loadingState.value && reasonState.value.isNotBlank(),
                testTag = "task-work-screens.load.button",
            )
        }
    }

    task.optString("task_id").takeIf { it.isNotBlank() && it != "null" }?.let { taskId ->
        DividerHelper()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // Clearing the reason and the loaded answers before switching drops the values
            // revealed for this record, so they are not carried into the next view.
            ActionButton(
                text = "查看任务并更新报名",
                onClick = {
                    reasonState.value = ""
                    answers.clear()
                    onTaskSelected(taskId)
                },
                variant = ButtonVariant.Text,
                size = ButtonSize.Sm,
                testTag = "task-work-screens.load.button-2",
            )
        }
    }
}

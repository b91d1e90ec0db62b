/*
 * Lays out task actions in a column: a start button shown only before the task has started, and an
 * outline button that runs the start and submit callbacks.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.api.TaskClient
import app.ui.components.ActionButton
import app.ui.components.ButtonVariant

@Composable
private fun ColumnScope.SubmitSheetActions(
    started: Boolean,
    onStart: () -> Unit,
    api: TaskClient?,
    showDialog: MutableState<Boolean>,
    onFallback: () -> Unit,
    onSubmitted: () -> Unit
) {
    // onStart runs first; with a client the dialog opens through showDialog, and without one
    // onFallback takes over.
    if (!started) ActionButton("开始任务", onClick = {
        onStart()
        if (api != null) showDialog.value = true else onFallback()
    })
    // Calls onStart before onSubmitted whatever started is.
    ActionButton("查看我的报名资格", onClick = { onStart(); onSubmitted() }, variant = ButtonVariant.Outline)
}

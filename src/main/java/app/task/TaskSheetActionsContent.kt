/*
 * Renders a task sheet's action buttons: a start button shown only until the task is submitted,
 * and an outline button that is always shown. Both buttons run onPrepare first; the start path
 * then takes the repository branch or calls onSubmit.
 */
package app.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ads.TaskRepository
import app.ui.components.AppBlockButton
import app.ui.components.ButtonStyle

private class TaskSheetActionsContent(
    private val isSubmitted: Boolean,
    private val onPrepare: () -> Unit,
    private val repository: TaskRepository?,
    private val submitting: MutableState<Boolean>,
    private val onSubmit: () -> Unit,
    private val onViewRules: () -> Unit
) {
    @Composable
    fun ColumnScope.renderActions() {
        if (!isSubmitted) {
            AppBlockButton(text = "开始任务", onClick = { runSubmitAction(onPrepare, repository, onSubmit, submitting) })
        }
        AppBlockButton(text = "查看我的报名资格", style = ButtonStyle.Outline, onClick = { runBoth(onPrepare, onViewRules) })
    }

    fun runSubmitAction(
        onPrepare: () -> Unit,
        repository: TaskRepository?,
        onSubmit: () -> Unit,
        submitting: MutableState<Boolean>
    ) {
        // onPrepare runs before either branch, so preparation always comes before flagging or
        // submitting.
        onPrepare()
        // With a repository the state is flagged; without one the submit callback runs instead.
        if (repository != null) {
            setSubmitting(submitting, true)
        } else {
            onSubmit()
        }
    }

    /**
     * Runs the two callbacks in order, so onViewRules sees whatever onPrepare has already done.
     */
    private fun runBoth(first: () -> Unit, second: () -> Unit) {
        first()
        second()
    }

}

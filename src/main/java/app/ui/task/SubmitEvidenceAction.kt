/*
 * Bundles every argument that submit needs into a no-argument function object. A button can keep
 * it as its click handler and start the submission later.
 */
package app.ui.task

import app.model.TaskProgress
import app.repo.TaskRepository
import app.ui.components.AppMessageState
import kotlinx.coroutines.CoroutineScope

internal class SubmitEvidenceAction(
    private val state: TaskEvidenceDraft,
    private val isEnabled: Boolean,
    private val progress: TaskProgress,
    private val values: Map<String, Any?>,
    private val onResult: (Any?) -> Unit,
    private val messageState: AppMessageState,
    private val scope: CoroutineScope,
    private val taskRepository: TaskRepository,
    private val taskId: String,
    private val onDone: () -> Unit,
) : () -> Unit {
    /**
     * Each call forwards the references captured at construction, so a repeated click passes the
     * same map, progress and callbacks again.
     */
    override fun invoke() {
        submit(
            state,
            isEnabled,
            progress,
            values,
            onResult,
            messageState,
            scope,
            taskRepository,
            taskId,
            onDone,
        )
    }
}

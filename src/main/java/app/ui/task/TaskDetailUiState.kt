package app.ui.task

import app.model.TaskItem

/**
 * The task detail's state as TaskEvidenceViewModel writes it. The screen reads the same fields
 * under its own names: the load error as error, the submit error as a message, the success prompt
 * as the enrolled sheet and the login retry as the bind wall.
 */
data class TaskDetailUiState(
    val task: TaskItem? = null,
    val loading: Boolean = false,
    val loadError: String? = null,
    val submitting: Boolean = false,
    val submitError: String? = null,
    val showRetry: Boolean = false,
    val showPrompt: Boolean = false,
    val refreshCount: Int = 0
) {
    val isLoading: Boolean get() = loading
    val isSubmitting: Boolean get() = submitting
    val error: String? get() = loadError
    val message: String? get() = submitError
    val showEnrollSuccess: Boolean get() = showPrompt
    val showBindWall: Boolean get() = showRetry
    /** Counts the loads; the batch sheet reads its batches again after each. */
    val executionQuota: Int get() = refreshCount
}

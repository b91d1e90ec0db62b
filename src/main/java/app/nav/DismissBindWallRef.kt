package app.nav

import app.ui.task.TaskEvidenceViewModel

/**
 * 引用 [TaskEvidenceViewModel.dismissRetryDialog].
 */
class DismissBindWallRef(private val taskEvidenceViewModel: TaskEvidenceViewModel) : () -> Unit {
    /**
     * This override compiles only while dismissRetryDialog returns Unit, matching the function type.
     */
    override fun invoke() = taskEvidenceViewModel.dismissRetryDialog()
}

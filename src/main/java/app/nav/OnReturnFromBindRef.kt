package app.nav

import app.ui.task.TaskEvidenceViewModel

/**
 * 引用 [TaskEvidenceViewModel.refreshIfNeeded].
 */
class OnReturnFromBindRef(private val taskEvidenceViewModel: TaskEvidenceViewModel) : () -> Unit {
    /**
     * This override compiles only while refreshIfNeeded returns Unit, matching the function type.
     */
    override fun invoke() = taskEvidenceViewModel.refreshIfNeeded()
}

package app.nav

import app.ui.task.TaskEvidenceViewModel

/**
 * 引用 [TaskEvidenceViewModel.onReturnFromBind].
 */
class OnReturnFromBindRef(private val taskEvidenceViewModel: TaskEvidenceViewModel) : () -> Unit {
    /**
     * This override compiles only while onReturnFromBind returns Unit, matching the function type.
     */
    override fun invoke() = taskEvidenceViewModel.onReturnFromBind()
}

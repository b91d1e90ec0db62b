package app.nav

import app.ui.task.TaskEvidenceViewModel

/**
 * 引用 [TaskEvidenceViewModel.loadDetail].
 */
class LoadPageRef(private val taskEvidenceViewModel: TaskEvidenceViewModel) : () -> Unit {
    /**
     * This override compiles only while loadDetail returns Unit, since invoke must return Unit.
     */
    override fun invoke() = taskEvidenceViewModel.loadDetail()
}

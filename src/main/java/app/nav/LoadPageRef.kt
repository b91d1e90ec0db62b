package app.nav

import app.ui.task.TaskEvidenceViewModel

/**
 * 引用 [TaskEvidenceViewModel.load].
 */
class LoadPageRef(private val taskEvidenceViewModel: TaskEvidenceViewModel) : () -> Unit {
    /**
     * This override compiles only while load returns Unit, since invoke must return Unit.
     */
    override fun invoke() = taskEvidenceViewModel.load()
}

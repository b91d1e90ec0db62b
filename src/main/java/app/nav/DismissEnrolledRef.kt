package app.nav

import app.ui.task.TaskEvidenceViewModel

/**
 * 引用 [TaskEvidenceViewModel.dismissPrompt].
 */
class DismissEnrolledRef(private val taskEvidenceViewModel: TaskEvidenceViewModel) : () -> Unit {
    /**
     * This override compiles only while dismissPrompt returns Unit, matching the function
     * type.
     */
    override fun invoke() = taskEvidenceViewModel.dismissPrompt()
}

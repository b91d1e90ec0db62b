package app.nav

import app.ui.task.TaskEvidenceViewModel

/**
 * 引用 [TaskEvidenceViewModel.dismissEnrolledSheet].
 */
class DismissEnrolledRef(private val taskEvidenceViewModel: TaskEvidenceViewModel) : () -> Unit {
    /**
     * This override compiles only while dismissEnrolledSheet returns Unit, matching the function
     * type.
     */
    override fun invoke() = taskEvidenceViewModel.dismissEnrolledSheet()
}

/*
 * Adapts a TaskEvidenceViewModel into a (String) -> Unit that forwards each issue id to
 * selectIssue.
 */
package app.nav

import app.ui.task.TaskEvidenceViewModel

/**
 * 引用 [TaskEvidenceViewModel.selectIssue].
 */
class SelectIssueRef(private val taskEvidenceViewModel: TaskEvidenceViewModel) : (String) -> Unit {
    /**
     * Compiles only while selectIssue returns Unit.
     */
    override fun invoke(issueId: String) = taskEvidenceViewModel.selectIssue(issueId)
}

package app.nav

import app.ui.task.TaskEvidenceViewModel
import org.json.JSONArray

/**
 * 引用 [TaskEvidenceViewModel.submitAnswers].
 */
class EnrollRef(private val taskEvidenceViewModel: TaskEvidenceViewModel) : (JSONArray) -> Unit {
    /**
     * Forwards the same JSONArray instance; submitAnswers must return Unit for this override.
     */
    override fun invoke(answers: JSONArray) = taskEvidenceViewModel.submitAnswers(answers)
}

/*
 * Holds one task's evidence submission, with its review status, evidence values and timestamps.
 */
package app.model

data class TaskEvidenceSubmission(
    val id: String,
    val version: Int,
    val status: String,
    val reason: String?,
    val evidence: List<TaskEvidenceValue>,
    val reviewOverdue: Boolean,
    val submittedAt: String?,
    val reviewedAt: String?
)

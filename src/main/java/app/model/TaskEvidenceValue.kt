/*
 * One evidence answer for a field code: optional text plus image references.
 */
package app.model

data class TaskEvidenceValue(
    val code: String,
    val text: String?,
    val images: List<TaskEvidenceImage>
)

/*
 * Immutable state that starts out loading, with nullable loaded progress and error text.
 */
package app.ui.task

import app.model.TaskProgress

data class EnrollmentDetailState(
    val loading: Boolean = true,
    val detail: TaskProgress? = null,
    val error: String? = null
)

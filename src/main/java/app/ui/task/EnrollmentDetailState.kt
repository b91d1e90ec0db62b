package app.ui.task

import app.model.TaskProgress as EnrollmentDetail

/**
 * loading defaults to true, so a fresh state shows loading before any result arrives.
 */
data class EnrollmentDetailState(
    val loading: Boolean = true,
    val detail: EnrollmentDetail? = null,
    val error: String? = null
)

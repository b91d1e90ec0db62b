/*
 * What the enrolments list shows: the execution records of the selected status filter page by
 * page, the filter keys the server offers, loading and error states, and the record whose release
 * awaits confirmation.
 */
package app.task

import app.model.TaskProgress

internal data class ReleaseState(
    val items: List<TaskProgress> = emptyList(),
    /** The selected filter tab; 0 is all statuses. */
    val page: Int = 0,
    /** The last page the server answered. */
    val serverPage: Int = 0,
    val hasMore: Boolean = false,
    val filterKeys: Set<String> = emptySet(),
    val initialLoading: Boolean = true,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val notice: String? = null,
    val fatalError: String? = null,
    val dialogMessage: String? = null,
    /** The record whose release the user asked for, until confirmed or dismissed. */
    val enrollmentId: String? = null,
    val releasing: Boolean = false,
)

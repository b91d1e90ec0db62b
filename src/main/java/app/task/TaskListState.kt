/*
 * The hall's state as the task list view model writes it: the paged tasks with their type
 * filters, the load flags and errors, the wallet summary and the counts of my tasks.
 */
package app.task

import app.model.CouponCategory
import app.model.FeatureFlags
import app.model.TaskItem
import app.model.WalletSummary

data class TaskListState(
    val items: List<TaskItem> = emptyList(),
    val filters: List<CouponCategory> = emptyList(),
    val page: Int = 1,
    val hasMorePages: Boolean = false,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isPrefetchingMore: Boolean = false,
    val hasLoadedOnce: Boolean = false,
    /** The selected task type; null lists every type. */
    val searchQuery: String? = null,
    val featureFlags: FeatureFlags = FeatureFlags.empty(),
    val checkInSummary: WalletSummary = WalletSummary.EMPTY,
    val hasCheckInLoaded: Boolean = false,
    val hasActiveLoaded: Boolean = false,
    val activeAssignmentsCount: Int = 0,
    val completedAssignmentsCount: Int? = null,
    val assignmentError: String? = null,
    val prefetchError: String? = null,
    val refreshError: String? = null,
)

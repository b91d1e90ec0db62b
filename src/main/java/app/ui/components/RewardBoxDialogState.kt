/*
 * Immutable snapshot of a reward box dialog's display values; result and error may be null. The
 * records are today's watch records with their own error and paging flags.
 */
package app.ui.components

import app.ads.WatchRecord
import app.reward.RewardBoxResult

data class RewardBoxDialogState(
    val result: RewardBoxResult?,
    val message: String,
    val next: String,
    val playable: Boolean,
    val busy: Boolean,
    val dailyDone: Boolean,
    val error: String?,
    val opening: Boolean,
    val watchRecords: List<WatchRecord> = emptyList(),
    val recordsError: String? = null,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val todayTotal: Int? = null,
)

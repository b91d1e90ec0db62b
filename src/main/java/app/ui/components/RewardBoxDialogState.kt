/*
 * Immutable snapshot of a reward box dialog's display values; result and error may be null.
 */
package app.ui.components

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
)

/*
 * Inputs for resolveFabState. Timestamps are milliseconds compared against nowMs, intervalSec is
 * seconds, and the defaults give a hidden button.
 */
package app.reward

import app.model.AdSlot

data class RewardFabData(
    val visible: Boolean = false,
    val slot: AdSlot? = null,
    val todayCount: Int = 0,
    val dailyLimit: Int = 0,
    val lastShownAt: Long = 0L,
    val intervalSec: Int = 0,
    val playable: Boolean = false,
    val unavailableReason: String? = null,
    val loading: Boolean = false,
    val nextAvailableAt: Long? = null,
    val dailyDone: Boolean = false,
)

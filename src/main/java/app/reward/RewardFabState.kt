/*
 * What the reward button shows, as resolveFabState decides it from RewardFabData.
 */
package app.reward

sealed interface RewardFabState {
    data object Hidden : RewardFabState
    data object Loading : RewardFabState
    data object NotReady : RewardFabState
    data object DailyDone : RewardFabState

    /** Waiting: [remaining] seconds left of [total]. */
    data class Countdown(val remaining: Int, val total: Int) : RewardFabState
    data object Playable : RewardFabState
    data class Unavailable(val reason: String) : RewardFabState
}

/*
 * Immutable leaderboard screen state: the selected kind and period, which load is running, access
 * denial, the loaded page, and separate errors for first-page and later-page loads.
 */
package leaderboard

import app.model.LeaderboardKind
import app.model.LeaderboardPage
import app.model.LeaderboardPeriod

data class LeaderboardState(
    val kind: LeaderboardKind = LeaderboardKind.Income,
    val period: LeaderboardPeriod = LeaderboardPeriod.Week,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val denied: Boolean = false,
    val data: LeaderboardPage? = null,
    val error: String? = null,
    val moreError: String? = null,
) {
    val tab: LeaderboardPeriod get() = period
    val more: Boolean get() = loadingMore
}

/*
 * Immutable leaderboard screen state: chosen kind and period, flags for first load, refresh and
 * paging, denial, the loaded page, and separate reload and paging errors.
 */
package leaderboard

import app.model.LeaderboardKind
import app.model.LeaderboardPage
import app.model.LeaderboardTab

data class LeaderboardState(
    val kind: LeaderboardKind = LeaderboardKind.Income,
    val period: LeaderboardTab = LeaderboardTab.Week,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val denied: Boolean = false,
    val data: LeaderboardPage? = null,
    val error: String? = null,
    val moreError: String? = null,
)

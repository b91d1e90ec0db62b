package app.api

import app.model.LeaderboardKind
import app.model.LeaderboardPage
import app.model.LeaderboardTab
import app.network.AdApi
import app.network.apiCall

class LeaderboardService(private val api: AdApi) {
    suspend fun fetchLeaderboard(
        kind: LeaderboardKind,
        tab: LeaderboardTab,
        snapshot: Long?,
        cursor: Int?,
    ): LeaderboardPage {
        return apiCall {
            // Null snapshot and cursor are passed through as null parameter values.
            val json = api.getWithParams(
                path = "/app/leaderboard",
                params = mapOf(
                    "kind" to kind.value,
                    "period" to tab.value,
                    "snapshot" to snapshot?.toString(),
                    "cursor" to cursor?.toString(),
                ),
            )
            // A null response body throws IllegalArgumentException here rather than parsing into
            // an empty page.
            LeaderboardPage.PARSER.parse(requireNotNull(json))
        }
    }
}

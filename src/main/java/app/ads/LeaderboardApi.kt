/*
 * Fetches one leaderboard page for a kind and period and parses it into a LeaderboardPage. The
 * page can be pinned to a snapshot and continued from a cursor, and the wire values of the enums
 * are used as query parameters.
 */
package app.ads

import app.model.LeaderboardKind
import app.model.LeaderboardPage
import app.model.LeaderboardPeriod
import app.net.ApiCall
import app.net.ApiClient
import app.startup.LoadResult

class LeaderboardApi(private val api: ApiClient) {
    suspend fun getLeaderboard(
        kind: LeaderboardKind,
        period: LeaderboardPeriod,
        snapshot: Long? = null,
        cursor: Int? = null,
    ): LoadResult<LeaderboardPage> = ApiCall.call {
        // A snapshot or cursor that is not given goes into the map as a null value. requireNotNull
        // throws IllegalArgumentException inside ApiCall.call if getJsonObject returns null.
        LeaderboardPage.fromJson(
            requireNotNull(
                api.getJsonObject(
                    "/app/leaderboard",
                    mapOf(
                        "kind" to kind.wireValue,
                        "period" to period.wireValue,
                        "snapshot" to snapshot?.toString(),
                        "cursor" to cursor?.toString(),
                    ),
                ),
            ),
        )
    }
}

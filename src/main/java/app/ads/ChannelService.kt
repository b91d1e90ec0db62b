/*
 * Reads channel commissions, the leader tree, the caller's channel profile and its members, and
 * writes leader commission rates, all through the shared ApiClient inside ApiCall.execute. List
 * replies are wrapped by Page.from with the item model's from factory, and single objects go
 * through the model's own from.
 */
package app.ads

import app.model.ChannelCommission
import app.model.ChannelCommissionPeriod
import app.model.ChannelLeader
import app.model.ChannelMember
import app.model.ChannelProfile
import app.model.ChannelRates
import app.model.JsonFields
import app.model.Page
import app.net.ApiCall
import app.net.ApiClient
import app.startup.LoadResult

class ChannelService(private val api: ApiClient) {
    /**
     * With no month, commissions are grouped by month and no page_size is set; with a month, they
     * are grouped by day and page_size is 31, enough for every day of a month on one page.
     */
    suspend fun fetchCommissions(page: Int = 1, month: String? = null): LoadResult<Page<ChannelCommissionPeriod>> =
        ApiCall.execute {
            Page.fromJson(
                api.getJsonObject(
                    "/app/channel/commissions",
                    mapOf(
                        "page" to page.toString(),
                        "page_size" to if (month == null) null else "31",
                        "group_by" to if (month == null) "month" else "day",
                        "month" to month,
                    ),
                ),
                ChannelCommissionPeriod.Companion::parse,
            )
        }

    suspend fun fetchDailyCommissions(day: String, page: Int): LoadResult<Page<ChannelCommission>> =
        ApiCall.execute {
            Page.fromJson(
                api.getJsonObject(
                    "/app/channel/commissions",
                    mapOf("page" to page.toString(), "day" to day),
                ),
                ChannelCommission.Companion::parse,
            )
        }

    suspend fun fetchChannelTree(): LoadResult<List<ChannelLeader>> = ApiCall.execute {
        // Each element of the tree array is a tier, and the leaders of all tiers are joined into
        // one flat list, so tier boundaries are lost.
        api.getJsonArray("/app/channel/tree").flatMap { tier ->
            JsonFields.optJSONObjectList(tier, "leaders").map { ChannelLeader.fromJson(it) }
        }
    }

    suspend fun fetchChannelProfile(): LoadResult<ChannelProfile> = ApiCall.execute {
        ChannelProfile.parse(api.getJsonObject("/app/channel/me"))
    }

    /**
     * A blank query is turned into null instead of an empty q value, and tree_only is always sent
     * as true.
     */
    suspend fun fetchChannelMembers(page: Int = 1, leaderId: String? = null, query: String = "", directOnly: Boolean = false): LoadResult<Page<ChannelMember>> =
        ApiCall.execute {
            Page.fromJson(
                api.getJsonObject(
                    "/app/channel/members",
                    mapOf("page" to page.toString(), "leader_id" to leaderId, "q" to query.takeIf(String::isNotBlank), "tree_only" to "true", "direct_only" to directOnly.toString()),
                ),
                ChannelMember.Companion::fromJson,
            )
        }

    suspend fun addLeader(userId: String, rates: ChannelRates): LoadResult<Unit> = ApiCall.execute<Unit> {
        // The user id is added to the rate fields in the same JSON body.
        api.postWithBody("/app/channel/leaders", rates.toJson().put("user_id", userId))
    }

    suspend fun updateLeaderRates(leaderId: String, rates: ChannelRates): LoadResult<Unit> = ApiCall.execute<Unit> {
        api.put("/app/channel/leaders/$leaderId/rates", rates.toJson())
    }
}

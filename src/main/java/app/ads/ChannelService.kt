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

class ChannelService(private val api: ApiClient) {
    /**
     * With no month, commissions are grouped by month and no page_size is set; with a month, they
     * are grouped by day and page_size is 31, enough for every day of a month on one page.
     */
    suspend fun fetchCommissions(page: Int = 1, month: String? = null): Page<ChannelCommissionPeriod> =
        ApiCall.execute {
            Page.from(
                api.getJsonObject(
                    "/app/channel/commissions",
                    mapOf(
                        "page" to page.toString(),
                        "page_size" to if (month == null) null else "31",
                        "group_by" to if (month == null) "month" else "day",
                        "month" to month,
                    ),
                ),
                ChannelCommissionPeriod.Companion::from,
            )
        }

    suspend fun fetchDailyCommissions(day: String, page: Int): Page<ChannelCommission> =
        ApiCall.execute {
            Page.from(
                api.getJsonObject(
                    "/app/channel/commissions",
                    mapOf("page" to page.toString(), "day" to day),
                ),
                ChannelCommission.Companion::from,
            )
        }

    suspend fun fetchChannelTree(): List<ChannelLeader> = ApiCall.execute {
        // Each element of the tree array is a tier, and the leaders of all tiers are joined into
        // one flat list, so tier boundaries are lost.
        api.getJsonArray("/app/channel/tree").flatMap { tier ->
            JsonFields.optJSONObjectList(tier, "leaders").map { ChannelLeader.from(it) }
        }
    }

    suspend fun fetchChannelProfile(): ChannelProfile = ApiCall.execute {
        ChannelProfile.from(api.get("/app/channel/me"))
    }

    /**
     * A blank query is turned into null instead of an empty q value, and tree_only is always sent
     * as true.
     */
    suspend fun fetchChannelMembers(page: Int = 1, leaderId: String? = null, query: String = "", directOnly: Boolean = false): Page<ChannelMember> =
        ApiCall.execute {
            Page.from(
                api.getJsonObject(
                    "/app/channel/members",
                    mapOf("page" to page.toString(), "leader_id" to leaderId, "q" to query.takeIf(String::isNotBlank), "tree_only" to "true", "direct_only" to directOnly.toString()),
                ),
                ChannelMember.Companion::from,
            )
        }

    suspend fun addLeader(userId: String, rates: ChannelRates): Unit = ApiCall.execute<Unit> {
        // The user id is added to the rate fields in the same JSON body.
        api.postNoResult("/app/channel/leaders", rates.toJson().put("user_id", userId))
    }

    suspend fun updateLeaderRates(leaderId: String, rates: ChannelRates): Unit = ApiCall.execute<Unit> {
        api.put("/app/channel/leaders/$leaderId/rates", rates.toJson())
    }
}

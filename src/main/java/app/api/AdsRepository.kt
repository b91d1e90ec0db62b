/*
 * Provides suspend calls to the app's ad endpoints: configuration, reward sessions, the reward
 * box, reward status and watch history, each run inside AdCalls.call. Fetched ad configuration is
 * passed as raw JSON to the execution callback and to the optional reward session manager before
 * it is parsed. Reward sessions are created on the server and then enqueued in that manager, while
 * shown and completed events are only recorded in the manager through notifyOrder and reportOrder.
 * Pending completions are synced at initialize and again before each new session is started.
 */
package app.api

import app.model.ActivityPage
import app.model.AdConfig
import app.model.AdRewardStatus
import app.model.AdSlot
import app.model.JsonFields2
import app.model.RewardBoxState
import app.network.AdApi
import app.network.AdCalls
import ads.reward.RewardSessionManager
import org.json.JSONObject

/**
 * rewardSessionStore is nullable, and every use goes through a safe call, so without a manager the
 * session bookkeeping steps are skipped.
 */
class AdsRepository(
    private val api: AdApi,
    private val configureExecution: (JSONObject) -> Unit,
    private val rewardSessionStore: RewardSessionManager?
) {
    /**
     * The callback and the manager receive the unparsed JSON first, so they see fields that
     * AdConfig parsing may not keep.
     */
    suspend fun fetchConfig(): AdConfig = AdCalls.call {
        val json = api.getJson("/app/ads/config") as JSONObject
        configureExecution(json)
        rewardSessionStore?.applyExecutionConfig(json)
        AdConfig.PARSER.parse(json)
    }

    suspend fun initialize() {
        rewardSessionStore?.syncPendingCompletions()
    }

    /**
     * Each of session_id, session_token and owner_user_id is read with getString, so a response
     * missing one throws before anything is enqueued.
     */
    suspend fun startRewardSession(slot: AdSlot): RewardSession = AdCalls.call {
        // Syncing runs before the POST, so earlier completions are handed on before a new session
        // exists.
        rewardSessionStore?.syncPendingCompletions()
        // A blank scene is replaced, so "" or "   " is sent as "reward".
        val body = JSONObject()
            .put("platform_code", slot.platformCode)
            .put("slot_code", slot.slotCode)
            .put(
                "scene",
                slot.scene.takeUnless { it.isBlank() }
                    ?: "reward"
            )
        val data = api.postJsonOrNull("/app/ads/reward-sessions", body) as JSONObject
        RewardSession(
            sessionId = data.getString("session_id"),
            sessionToken = data.getString("session_token"),
            ownerUserId = data.getString("owner_user_id")
        ).also { rewardSessionStore?.enqueue(it) }
    }

    /**
     * Records the outcome only in the manager, which does no request here, and does nothing when
     * the manager is null.
     */
    fun reportOrder(order: RewardSession, success: Boolean, reason: String?) {
        rewardSessionStore?.markCompleted(order, success, reason)
    }

    fun notifyOrder(order: RewardSession) {
        rewardSessionStore?.markShown(order)
    }

    suspend fun getRewardBox(): RewardBoxState = AdCalls.call {
        val json = api.getJson("/app/ads/reward-box") as JSONObject
        RewardBoxState.fromJson(json)
    }

    suspend fun getRewardStatus(eventId: String): AdRewardStatus = AdCalls.call {
        val json = api.getJson("/app/ads/reward-status", mapOf("event_id" to eventId)) as JSONObject
        AdRewardStatus.PARSER.parse(json)
    }

    /**
     * Asks for pages of 10 items from today only; a missing status becomes "pending", a missing
     * wallet_amount becomes 0 and a missing legacy becomes false.
     */
    suspend fun getWatchHistoryPage(page: Int = 1): ActivityPage<WatchHistoryItem> = AdCalls.call {
        val json = api.getJson(
            "/app/ads/watch-history",
            mapOf(
                "count" to "10",
                "today_only" to "true",
                "page" to page.toString()
            )
        ) as JSONObject
        ActivityPage.fromJson(json) { item ->
            WatchHistoryItem(
                id = item.getString("id"),
                startedAt = item.getString("started_at"),
                rewardIssued = item.getBoolean("completed"),
                status = JsonFields2.stringOrNull(item, "status") ?: "pending",
                walletAmount = JsonFields2.intOrDefault(item, "wallet_amount", 0),
                transactionId = JsonFields2.stringOrNull(item, "transaction_id"),
                legacy = JsonFields2.booleanOrDefault(item, "legacy", false)
            )
        }
    }

    /**
     * Unlike the paged call, a missing legacy flag defaults to true here, and count is sent as
     * given.
     */
    suspend fun getWatchHistory(count: Int): List<WatchHistoryItem> = AdCalls.call {
        val json = api.getJson(
            "/app/ads/watch-history",
            mapOf("count" to count.toString())
        ) as JSONObject
        JsonFields2.objectList(json, "items")
            .map { item ->
                WatchHistoryItem(
                    id = item.getString("id"),
                    startedAt = item.getString("started_at"),
                    rewardIssued = item.getBoolean("completed"),
                    status = JsonFields2.stringOrNull(item, "status") ?: "pending",
                    walletAmount = JsonFields2.intOrDefault(item, "wallet_amount", 0),
                    transactionId = JsonFields2.stringOrNull(item, "transaction_id"),
                    legacy = JsonFields2.booleanOrDefault(item, "legacy", true)
                )
            }
    }
}

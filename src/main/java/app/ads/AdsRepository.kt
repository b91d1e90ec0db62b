/*
 * Wraps the ads HTTP endpoints and keeps two observable states: the current ad configuration and
 * the current presentation (page, instance, foreground). Config and decision responses go to the
 * injected configureExecution callback and to the optional RewardCompletionQueue before they are
 * parsed. Reward sessions created here are enqueued on that queue, and later shown and ready marks
 * are forwarded to it for the same session object. Every network call runs inside ApiCall.call.
 */
package app.ads

import android.os.SystemClock
import ads.core.RewardCompletionQueue
import app.model.AdConfig
import app.model.AdRewardStatus
import app.model.AdSlot
import app.model.JsonFields
import app.model.RewardBoxState
import app.net.ApiCall
import app.net.ApiClient
import app.net.ApiException
import app.startup.LoadResult
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONException
import org.json.JSONObject

class AdsRepository(
    private val api: ApiClient,
    private val configureExecution: (JSONObject) -> Unit,
    private val listener: RewardCompletionQueue?
) {
    /**
     * Holds AdConfig.EMPTY until a fetch with a blank page replaces it.
     */
    private val configState = MutableStateFlow(AdConfig.empty())

    val config: StateFlow<AdConfig> = configState.asStateFlow()
    private val presentationState = MutableStateFlow(Presentation())
    val presentation: StateFlow<Presentation> = presentationState.asStateFlow()

    suspend fun fetchConfig(page: String = ""): LoadResult<AdConfig> =
        ApiCall.call {
            // A blank page sends no query parameters, and a null JSON object becomes an
            // ApiException with code -2.
            val item = api.getJsonObject("/app/ads/config", if (page.isBlank()) emptyMap() else mapOf("page_code" to page))
                ?: throw ApiException(-2, "广告配置响应异常")
            // Both callbacks get the raw object before AdConfig.parse runs, so they have already
            // run even if parsing then throws.
            configureExecution(item)
            listener?.applyExecution(item)
            val loaded = AdConfig.fromJson(item)
            // A blank page replaces the whole config. A page request only copies its pages into
            // the existing config, and leaves the config unchanged if no pages came back. In both
            // cases the parsed result is still returned to the caller.
            if (page.isBlank()) configState.value = loaded
            else if (loaded.pages.isNotEmpty()) configState.update { currentConfig ->
                currentConfig.copy(pages = loaded.pages)
            }
            loaded
        }

    suspend fun requestDisplayDecision(
        scenario: String,
        page: String,
        decisionId: String = "display-${UUID.randomUUID().toString().replace("-", "")}"
    ): LoadResult<DisplayDecision> = ApiCall.call {
        // This is read before the POST, so the elapsed time covers the whole round trip.
        val receivedAt = SystemClock.elapsedRealtime()
        val payload = JSONObject().put("scene", scenario).put("business_id", page).put("decision_id", decisionId)
        val response = api.postWithBody("/app/ads/display-decisions", payload) as JSONObject
        // The callbacks run only when the response has a config object. If it is absent, an empty
        // object is parsed.
        response.optJSONObject("config")?.let { responseConfig ->
            configureExecution(responseConfig)
            listener?.applyExecution(responseConfig)
        }
        val loadedConfig = AdConfig.fromJson(response.optJSONObject("config") ?: JSONObject())
        // For example, a slot that arrives with decisionValidUntil 30000 after a 450 ms call is
        // kept as 29550.
        val elapsed = SystemClock.elapsedRealtime() - receivedAt
        // Shorten each slot's validity by the time spent waiting for the response.
        val slots = loadedConfig.slots.map { slot ->
            slot.copy(decisionValidUntil = slot.decisionValidUntil - elapsed)
        }
        // "allowed" is required and throws if it is missing, while a missing reason becomes an
        // empty string.
        DisplayDecision(response.getBoolean("allowed"), response.optString("reason"), loadedConfig.copy(slots = slots))
    }

    suspend fun createRewardSession(slot: AdSlot): LoadResult<RewardSession> =
        ApiCall.call {
            val requestId = UUID.randomUUID().toString().replace("-", "")
            val response = api.postWithBody(
                "/app/ads/reward-sessions",
                JSONObject()
                    .put("request_id", requestId)
                    .put("platform_code", slot.platformCode)
                    .put("slot_code", slot.code)
                    .put("scene", slot.scene.ifBlank { "reward" })
                    .also { body ->
                        if (slot.decisionId.isNotBlank()) {
                            body.put("display_decision_id", slot.decisionId)
                        }
                    }
            ) as JSONObject
            // The three ids are required fields, and expires_at becomes empty if it is absent. The
            // session is enqueued only after it has been built without error.
            RewardSession(
                id = response.getString("session_id"),
                token = response.getString("session_token"),
                ownerUserId = response.getString("owner_user_id"),
                expiresAt = response.optString("expires_at")
            ).also { session -> listener?.enqueue(session) }
        }

    fun completeRewardSession(order: RewardSession, completedUntil: Boolean?, signature: String?) {
        // Does nothing without a queue, and passes the completion flag and signature on unchanged,
        // even when null.
        listener?.markReady(order, completedUntil, signature)
    }

    @Throws(JSONException::class)
    fun reportSessionShown(order: RewardSession) {
        listener?.markShown(order)
    }

    suspend fun fetchRewardBox(): LoadResult<RewardBoxState> =
        ApiCall.call {
            RewardBoxState.fromJson(api.get("/app/ads/reward-box") as? JSONObject)
        }

    suspend fun fetchRewardStatus(eventId: String): LoadResult<AdRewardStatus> =
        ApiCall.call {
            AdRewardStatus.factory.parse(api.getJsonObject("/app/ads/reward-status", mapOf("event_id" to eventId))
                ?: throw ApiException(-2, "奖励状态响应异常"))
        }

    /**
     * setPresentation replaces this snapshot as a whole, and instanceId and isForeground read its
     * current value.
     */
    data class Presentation(
        val page: String = "",
        val instance: String = "",
        val foreground: Boolean = false
    )

    val instanceId: String get() = presentationState.value.instance

    val isForeground: Boolean get() = presentationState.value.foreground

    fun setPresentation(page: String, instance: String, foreground: Boolean) {
        presentationState.value = Presentation(page, instance, foreground)
    }

    suspend fun fetchWatchHistory(count: Int): LoadResult<List<WatchRecord>> =
        ApiCall.call {
            JsonFields.optJSONObjectList(
                api.getJsonObject("/app/ads/watch-history", mapOf("count" to count.toString())),
                "items"
            )
                .map { item ->
                    WatchRecord(
                        id = item.getString("id"),
                        startedAt = item.getString("started_at"),
                        completed = item.getBoolean("completed"),
                        status = JsonFields.optNonBlankString(item, "status") ?: "pending",
                        walletAmount = JsonFields.getInt(item, "wallet_amount", 0),
                        transactionId = JsonFields.optNonBlankString(item, "transaction_id"),
                        legacy = JsonFields.getBoolean(item, "legacy", true)
                    )
                }
        }
}

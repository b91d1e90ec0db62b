/*
 * Queues ad execution events per signed-in user in shared preferences and uploads them in batches
 * from a background loop. After each upload it sends a follow-up impression or reward
 * acknowledgement call for each event. enqueue appends to the stored queue under flushMutex and
 * signals flushSignal. The loop started in init waits on that signal or the retry interval, then
 * calls flushEvents, which reads a batch, posts it and removes the posted ids from storage. Limits
 * for batch size, queue capacity, retry interval and payload size come from applyRemoteConfig and
 * persist across restarts. Owner checks against session.userId stop work when the signed-in user
 * changes.
 */
package ad.banner

import android.content.Context
import app.model.AdSlot
import app.net.ApiCall
import app.net.ApiClient
import app.net.ApiException
import app.realtime.AdSession
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * The default scope uses a SupervisorJob, so one failed child coroutine does not cancel the flush
 * loop or other launches.
 */
internal class ExecutionReporter(
    context: Context,
    private val api: ApiClient,
    private val session: AdSession,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
) {
    private val prefs = context.getSharedPreferences("ad-execution", Context.MODE_PRIVATE)
    /**
     * All four limits read zero until applyRemoteConfig has stored valid values. With batchSize
     * zero flushEvents returns at once, with retrySeconds zero the loop waits only for a signal,
     * and with capacity zero enqueue counts every event as dropped.
     */
    @Volatile private var batchSize = prefs.getInt("batch_size", 0)
    @Volatile private var capacity = prefs.getInt("capacity", 0)
    @Volatile private var retrySeconds = prefs.getInt("retry_seconds", 0)
    @Volatile private var payloadBytes = prefs.getInt("payload_bytes", 0)
    /**
     * Keyed by request_id; each value pairs the owner user id with a copy of the event made in
     * trackPending and read by postExecutionEvent.
     */
    private val pendingRequests = ConcurrentHashMap<String, Pair<String, JSONObject>>()
    /**
     * Serialises every read-modify-write of the stored events array between enqueue and the two
     * locked phases of flushEvents.
     */
    private val flushMutex = Mutex()
    /**
     * Conflated, so any number of signals sent while a flush runs collapse into one further pass.
     */
    private val flushSignal = Channel<Unit>(Channel.CONFLATED)

    init {
        // Flushes once at start, then again whenever flushSignal fires, or after the retry
        // interval once it is set; for example, 30 seconds gives a 30000 ms timeout after which
        // flushEvents runs even without a signal.
        scope.launch {
            flushEvents()
            while (true) {
                if (retrySeconds > 0) withTimeoutOrNull(retrySeconds * 1000L) { flushSignal.receive() }
                else flushSignal.receive()
                flushEvents()
            }
        }
    }

    fun removePending(requestId: String) { pendingRequests.remove(requestId) }

    /**
     * Captures the user at call time and skips the release if another user is signed in when the
     * coroutine runs; nothing is done when no user is signed in.
     */
    fun releaseDisplay(id: String) {
        val owner = session.userId ?: return
        scope.launch {
            if (session.userId != owner) return@launch
            try {
                api.postWithBody("/app/ads/display-decisions/$id/release", JSONObject())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Failures are ignored.
            }
        }
    }

    /**
     * The toString round trip stores a copy, so later changes the caller makes to event do not
     * alter the tracked record; throws if event has no request_id.
     */
    fun trackPending(owner: String, event: JSONObject) { pendingRequests[event.getString("request_id")] = owner to JSONObject(event.toString()) }
    /**
     * commit writes synchronously, so the queue is stored before callers release flushMutex.
     */
    private fun saveEvents(array: JSONArray) { prefs.edit().putString("events", array.toString()).commit() }

    fun newRecord(
        slot: AdSlot,
        cacheStartedAt: Long,
        scene: String,
        owner: String? = session.userId,
        timingSource: String = "host_request"
    ): AdEventReporter? {
        // Returns null when no owner is passed and no user is signed in.
        owner ?: return null
        // Names come from the map stored by applyRemoteConfig; an unreadable map or unknown code
        // gives an empty name.
        val platformName = runCatching { JSONObject(prefs.getString("platform_names", "{}") ?: "{}").optString(slot.platformCode) }.getOrDefault("")
        // The session's guest flag is passed on only when the session belongs to the same owner.
        val guestAtCapture = session.isGuest.takeIf { session.userId == owner }
        return AdEventReporter(this, slot, owner, cacheStartedAt, scene, session, platformName, timingSource, guestAtCapture)
    }

    /**
     * Sanitises first, then measures UTF-8 bytes; with payloadBytes 1024, a 1500-byte sanitised
     * object is replaced by a small marker with truncated set to true.
     */
    fun truncateResponse(raw: JSONObject): JSONObject {
        val safe = sanitize(raw) as JSONObject
        return if (safe.toString().toByteArray().size <= payloadBytes) safe else JSONObject().put("truncated", true).put("reason", "返回信息超过配置大小")
    }

    fun checkContent(
        owner: String,
        slot: AdSlot,
        requestId: String,
        network: String?,
        content: JSONObject,
        done: (JSONObject) -> Unit
    ) {
        // Runs on callbackDispatcher, Main.immediate by default, so done is invoked there while
        // the network call suspends.
        scope.launch(callbackDispatcher) {
            // The fallback verdict is allow unless risk_strict is set, and is always marked review
            // with coverage unavailable; each path below adds fields to this same object.
            val safeDefault = JSONObject().put("action", if (prefs.getBoolean("risk_strict", false)) "block" else "allow")
                .put("risk_status", "review").put("coverage", "unavailable")
            var result: JSONObject
            try {
                result = if (session.userId != owner) {
                    safeDefault.put("action", "block").put("reason", "采集身份已变化")
                } else {
                    // The timeout defaults to 2000 ms. A timeout or a non-object response both
                    // give the fallback with the timeout reason.
                    withTimeoutOrNull(prefs.getInt("risk_timeout_ms", 2000).toLong()) {
                        contentCheckCall(requestId, slot, network, content)
                    } ?: safeDefault.put("reason", "内容检查超时")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure gives the fallback with the exception class name in
                // error_type.
                result = safeDefault.put("reason", "内容检查不可用").put("error_type", e::class.java.simpleName)
            }
            // Checked again after the call because the user may change while it is in flight; a
            // changed owner always yields block.
            if (session.userId != owner) result = safeDefault.put("action", "block").put("reason", "采集身份已变化")
            done(result)
        }
    }

    private suspend fun contentCheckCall(requestId: String, slot: AdSlot, network: String?, content: JSONObject): JSONObject? {
        // A missing network is sent as an empty string.
        val body = JSONObject().put("request_id", requestId).put("slot_code", slot.scene)
            .put("platform_code", slot.platformCode).put("network", network ?: "")
            .put("content", content).put("coverage", "before_show")
        return api.postWithBody("/app/ads/content-check", body) as? JSONObject
    }

    /**
     * Builds a new structure in which values under sensitive keys become ***, recursing into
     * objects and arrays; past depth 12 a placeholder string replaces the value.
     */
    fun sanitize(value: Any?, depth: Int = 0): Any? {
        if (depth > 12) return "[超出嵌套上限]"
        return when (value) {
            is JSONObject -> JSONObject().also { output ->
                for (key in value.keys()) output.put(key, if (SENSITIVE_KEY_PATTERN.containsMatchIn(key)) "***" else sanitize(value.opt(key), depth + 1))
            }
            is JSONArray -> JSONArray((0 until value.length()).map { sanitize(value.opt(it), depth + 1) })
            is String -> { 
                // Strings that parse as JSON objects or arrays come back as sanitised structures,
                // not strings. Other strings get secret pairs and bearer tokens masked, so
                // "token=abc&x=1" becomes "token=***&x=1".
                val parsed = runCatching { JSONTokener(value).nextValue() }.getOrNull()
                if (parsed is JSONObject || parsed is JSONArray) sanitize(parsed, depth + 1)
                else value.replace(SECRET_PAIR_PATTERN) { "${it.groupValues[1]}${it.groupValues[2]}***" }.replace(BEARER_PATTERN, "Bearer ***")
            }
            else -> value
        }
    }

    fun applyRemoteConfig(remote: JSONObject?) {
        // Null input leaves all settings unchanged.
        if (remote == null) return
        remote.optJSONObject("content_risk")?.apply {
            // A missing strict flag stores false, and the timeout is clamped, so 50 is stored as
            // 200.
            prefs.edit().putBoolean("risk_strict", optBoolean("strict"))
                .putInt("risk_timeout_ms", optInt("timeout_ms", 2000).coerceIn(200, 10000)).apply()
        }
        // Without an execution section, platform names and limits keep their previous values.
        val payload = remote.optJSONObject("execution") ?: return
        val names = JSONObject()
        remote.optJSONArray("platforms")?.let { array -> for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            names.put(item.optString("code"), item.optString("name"))
        } }
        // The names map is replaced as a whole, so platforms absent from this config lose their
        // names.
        prefs.edit().putString("platform_names", names.toString()).apply()
        val newBatch = payload.optInt("batch_size"); val newCapacity = payload.optInt("queue_capacity")
        val newRetry = payload.optInt("retry_seconds"); val newPayload = payload.optInt("payload_bytes")
        // The four limits are applied together only when every one is in range; one out-of-range
        // value keeps all previous limits.
        if (newBatch in 1..200 && newCapacity in 100..10000 && newRetry in 5..300 && newPayload in 1024..262144) {
            batchSize = newBatch; capacity = newCapacity; retrySeconds = newRetry; payloadBytes = newPayload
            // Persisted off the caller's thread, then a flush is signalled so the new limits are
            // used at once.
            scope.launch { prefs.edit().putInt("batch_size", batchSize).putInt("capacity", capacity)
                .putInt("retry_seconds", retrySeconds).putInt("payload_bytes", payloadBytes).commit()
                flushSignal.trySend(Unit) }
        }
    }

    /**
     * Posts one tracked event directly, outside the queue. It throws ApiException 10000 when the
     * id is untracked and -4 when the signed-in user is not the owner; the entry stays until
     * removePending.
     */
    suspend fun postExecutionEvent(eventId: String) = ApiCall {
        val target = pendingRequests[eventId] ?: throw ApiException(10000, "广告展示记录不存在，请重新展示")
        if (session.userId != target.first) throw ApiException(-4, "账号已变化，请重新确认")
        api.postWithBody("/app/ads/execution-events", JSONObject().put("owner_user_id", target.first).put("events", JSONArray().put(target.second)))
    }

    private suspend fun flushEvents() {
        // Skips the pass while unconfigured, or when there is no user or auth token.
        if (batchSize == 0) return
        val userId = session.userId ?: return
        if (session.token == null) return
        // Takes only the current user's events, up to batchSize, in stored order; other users'
        // events stay queued.
        val candidates = flushMutex.withLock {
            loadEvents().let { source -> (0 until source.length()).map { index -> source.getJSONObject(index) }
                .filter { event -> event.optString("owner") == userId }.take(batchSize) }
        }
        if (candidates.isEmpty()) return
        try {
            // Each raw payload is copied, sanitised and size-limited before upload; the stored
            // events keep their original raw.
            val events = JSONArray(candidates.map { candidate ->
                val event = JSONObject(candidate.getJSONObject("event").toString())
                event.put("raw", truncateResponse(event.getJSONObject("raw")))
            })
            // If this post throws, the outer catch leaves the whole batch stored for the next
            // pass.
            api.postWithBody("/app/ads/execution-events", JSONObject().put("owner_user_id", userId).put("events", events))
            for (candidate in candidates) {
                val event = candidate.getJSONObject("event")
                // When the user changes mid-batch the pass stops before removal, so the batch
                // stays stored.
                if (session.userId != userId) return
                val kind = event.optString("kind")
                val adType = candidate.optString("ad_type", event.optJSONObject("raw")?.optString("host_ad_type") ?: "")
                try {
                    // Shown events get an impression call unless their ad type is reward.
                    if (kind == "shown" && adType != "reward") {
                        api.postWithBody("/app/ads/impression", JSONObject().put("owner_user_id", userId)
                            .put("event_id", event.getString("request_id"))
                            .put("platform_code", candidate.getString("platform_code"))
                            .put("slot_code", event.getString("slot_code"))
                            .put("scene", event.optString("scene")))
                    }
                    if (kind == "rewarded") {
                        // Rewards are acknowledged by transaction id, falling back to the request id.
                        val ackId = event.optString("trans_id").ifBlank { event.getString("request_id") }
                        api.postWithBody("/app/ads/ack", JSONObject().put("owner_user_id", userId)
                            .put("event_id", ackId)
                            .put("slot_code", event.getString("slot_code"))
                            .put("platform_code", candidate.optString("platform_code"))
                            .put("trans_id", event.optString("trans_id")))
                    }
                } catch (e: ApiException) {
                    // Statuses 400, 404 and 409 re-queue the event as a reporting_failed record
                    // with a fresh id, and the loop continues. Any other status ends the pass with
                    // the batch still stored.
                    if (e.status !in listOf(400, 404, 409)) throw e
                    val failure = JSONObject(event.toString()).put("event_id", UUID.randomUUID().toString())
                        .put("kind", "reporting_failed")
                        .put("raw", JSONObject().put("operation", kind).put("error_code", e.code).put("error_message", e.message))
                    enqueue(userId, failure, adType, candidate.optString("platform_code"))
                }
            }
            // Removal is by event_id and re-reads storage under the lock, so events enqueued
            // during the upload are kept.
            val completed = candidates.map { it.getJSONObject("event").getString("event_id") }.toSet()
            // Remove the reported events from the stored queue.
            flushMutex.withLock {
                val source = loadEvents()
                saveEvents(JSONArray((0 until source.length()).map { index -> source.getJSONObject(index) }.filterNot { it.getJSONObject("event").getString("event_id") in completed }))
            }
            // Signals another pass in case more of this user's events remain beyond the batch.
            flushEventsSignal()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Events stay queued for the next attempt.
        }
    }

    private fun flushEventsSignal() { flushSignal.trySend(Unit) }

    /**
     * Runs asynchronously; when the queue is at capacity the event is discarded and a per-owner
     * drop counter is incremented.
     */
    fun enqueue(owner: String, event: JSONObject, adType: String, platformCode: String) {
        scope.launch {
            flushMutex.withLock {
                val queue = loadEvents(); val dropKey = "dropped:$owner"
                if (queue.length() >= capacity) { prefs.edit().putInt(dropKey, prefs.getInt(dropKey, 0) + 1).commit(); return@withLock }
                val restoredDropCount = prefs.getInt(dropKey, 0)
                // Once both fit, a queue_dropped marker with the count goes in before the event
                // and the counter is cleared. For example, with capacity 100, 98 queued and 3
                // dropped, the marker and the event make 100.
                if (restoredDropCount > 0 && queue.length() + 1 < capacity) {
                    val marker = JSONObject(event.toString()).put("event_id", UUID.randomUUID().toString())
                        .put("kind", "queue_dropped").put("raw", JSONObject().put("dropped_count", restoredDropCount))
                    queue.put(JSONObject().put("owner", owner).put("event", marker).put("ad_type", adType).put("platform_code", platformCode))
                    prefs.edit().remove(dropKey).commit()
                }
                queue.put(JSONObject().put("owner", owner).put("event", event).put("ad_type", adType).put("platform_code", platformCode))
                saveEvents(queue)
            }
            flushEventsSignal()
        }
    }

    /**
     * An unreadable stored value yields an empty queue.
     */
    private fun loadEvents(): JSONArray = runCatching { JSONArray(prefs.getString("events", "[]")) }.getOrDefault(JSONArray())

    private companion object {
        // Keys matching anywhere, ignoring case, have their values masked; the sign alternative
        // matches only a key that is exactly sign.
        val SENSITIVE_KEY_PATTERN = Regex(
            "secret|token|password|authorization|signature|^sign$|app.?key|api.?key|private.?key|public.?key|phone|mobile|id.?card|oaid|imei|android.?id",
            RegexOption.IGNORE_CASE
        )
        // Group 1 is the key and group 2 the separator; the value runs up to whitespace, &, ; or a
        // comma.
        val SECRET_PAIR_PATTERN = Regex("([\\w-]*(?:secret|token|password|signature|authorization|app_key|api_key)|sign)([=:])[^\\s&;,]+", RegexOption.IGNORE_CASE)
        val BEARER_PATTERN = Regex("\\bBearer\\s+[^\\s;,]+", RegexOption.IGNORE_CASE)
    }
}

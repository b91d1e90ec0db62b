/*
 * Keeps a persistent queue of reward-session completion reports in shared preferences, one JSON
 * array per environment and app id, and sends them to the server in the background. enqueue adds
 * an entry that is not yet ready, and markCompleted and markShown update it. syncAll posts each
 * ready entry for the signed-in owner and deletes it once the outcome is final. A single
 * background loop runs syncAll whenever markCompleted or applyExecutionConfig signals, and also on
 * the retry interval once one is configured. Every preference load and save runs under
 * storageLock, so each load-modify-save happens as one step.
 */
package ads.reward

import ads.api.AdApi
import ads.api.AdApiException
import ads.session.SessionStore
import android.content.Context
import app.api.RewardSession
import app.info.AppInfo
import kotlin.coroutines.cancellation.CancellationException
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

internal class RewardSessionManager(
    context: Context,
    private val api: AdApi,
    private val session: SessionStore,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val preferences = context.getSharedPreferences("ad-reward-completions", Context.MODE_PRIVATE)
    private val storeKey = "${AppInfo.environment()}:${AppInfo.appId()}"
    /**
     * Conflated, so signals sent while a sync is running collapse into one further pass.
     */
    private val updateSignal = Channel<Unit>(Channel.CONFLATED)
    private val mutex = Mutex()
    private val storageLock = Any()
    @Volatile private var retrySeconds = 0
    /**
     * Both stay 0 until applyExecutionConfig runs; until then the loop waits only for signals and
     * enqueue refuses every entry.
     */
    @Volatile private var capacity = 0

    init {
        synchronized(storageLock) {
            val stored = loadAll()
            // Entries left unready by an earlier process become sendable as not completed.
            stored.forEach { item -> if (!item.optBoolean("ready")) item.put("ready", true).put("completed", false) }
            saveAll(stored)
        }
        scope.launch {
            // Wait for a signal (or the retry interval once configured), then sync.
            while (true) {
                if (retrySeconds > 0) withTimeoutOrNull(retrySeconds * 1_000L) { updateSignal.receive() } else updateSignal.receive()
                syncAll()
            }
        }
    }

    fun applyExecutionConfig(config: JSONObject?) {
        val execution = config?.optJSONObject("execution") ?: return
        // Missing or non-positive values become 1.
        retrySeconds = execution.optInt("retry_seconds").coerceAtLeast(1)
        capacity = execution.optInt("queue_capacity").coerceAtLeast(1)
        updateSignal.trySend(Unit)
    }

    suspend fun syncAll() {
        // The mutex keeps passes from the loop and from direct callers from overlapping.
        mutex.withLock {
            val owner = session.currentUserId() ?: return
            val pending = synchronized(storageLock) {
                loadAll().filter { it.optBoolean("ready") && it.optString("owner") == owner }
            }
            for (item in pending) {
                // Stops the pass if the signed-in user changes midway, leaving the rest queued.
                if (session.currentUserId() != owner) return
                val body = JSONObject().put("session_token", item.getString("token"))
                    .put("completed", item.getBoolean("completed"))
                    .put("shown", item.optBoolean("shown"))
                item.optString("trans_id").takeIf { it.isNotBlank() }?.let { body.put("trans_id", it) }
                val completed = try {
                    val response = api.post("/app/ads/reward-sessions/${item.getString("id")}/complete", body)
                    val status = (response as? JSONObject)?.optString("status")
                    // A completed entry without a transaction id stays queued unless the server expired or rejected it.
                    !item.optBoolean("completed") || item.optString("trans_id").isNotBlank() || status in setOf("expired", "rejected")
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (expected: AdApiException) {
                    // These statuses drop the entry; any other API error ends this pass.
                    if (expected.code in listOf(400, 404, 409)) true else return
                } catch (error: Exception) {
                    return
                }
                if (completed) synchronized(storageLock) {
                    // Removes the entry only if it still equals the snapshot that was sent; if
                    // markCompleted changed it during the request, for example completed going
                    // from false to true, the newer version stays queued for the next pass.
                    val current = loadAll().filterNot { stored ->
                        stored.optString("id") == item.optString("id") && stored.toString() == item.toString()
                    }
                    saveAll(current)
                }
            }
        }
    }

    fun markCompleted(order: RewardSession, completed: Boolean, transId: String?) {
        synchronized(storageLock) {
            val stored = loadAll()
            val item = stored.firstOrNull { it.optString("id") == order.id } ?: return
            // A completed entry is never downgraded back to not completed.
            if (item.optBoolean("completed") && !completed) return
            item.put("ready", true).put("completed", completed)
            if (completed) item.put("shown", true)
            transId?.takeIf { it.isNotBlank() }?.let { item.put("trans_id", it) }
            saveAll(stored)
            // Wakes the loop so the report goes out promptly.
            updateSignal.trySend(Unit)
        }
    }

    fun markShown(order: RewardSession) {
        synchronized(storageLock) {
            val stored = loadAll()
            // An unknown id leaves the list unchanged, though it is still saved.
            stored.firstOrNull { it.optString("id") == order.id }?.put("shown", true)
            saveAll(stored)
        }
    }

    fun enqueue(order: RewardSession) {
        synchronized(storageLock) {
            val stored = loadAll()
            // Fails until a capacity is configured; when the queue is full, only an id already
            // queued passes, so with capacity 2 holding a and b, enqueuing a is a no-op and
            // enqueuing c throws.
            check(capacity > 0 && (stored.size < capacity || stored.any { it.optString("id") == order.id })) {
                "观看确认队列暂不可用，请稍后再试"
            }
            if (stored.any { it.optString("id") == order.id }) return
            // Stored as not ready, so syncAll ignores it until markCompleted or a restart marks it
            // ready.
            stored.add(
                JSONObject().put("id", order.id)
                    .put("owner", order.ownerUserId)
                    .put("token", order.token)
                    .put("ready", false)
            )
            saveAll(stored)
        }
    }

    private fun loadAll(): MutableList<JSONObject> {
        val array = JSONArray(preferences.getString(storeKey, "[]"))
        return (0 until array.length()).map(array::getJSONObject).toMutableList()
    }

    private fun saveAll(items: List<JSONObject>) {
        // commit writes synchronously, and a failed write throws instead of being ignored.
        check(preferences.edit().putString(storeKey, JSONArray(items).toString()).commit()) { "观看确认保存失败" }
    }
}

/*
 * Keeps a persistent, per-user queue of reward-session completions and reports each one to the
 * server. The queue is a JSON array in shared preferences, and every change reloads it, edits it
 * and saves it back while holding `lock`. `enqueue` adds a session, `markShown` and `markReady`
 * record the outcome, and `markReady` and `applyExecution` wake a background loop that runs
 * `flushCompletions`. `applyExecution` must run before `enqueue` will accept anything, because
 * capacity starts at 0.
 */
package ads.core

import android.content.Context
import app.realtime.AdSession
import app.config.CurrencyUnit
import app.net.ApiClient
import app.net.ApiException
import app.ads.RewardSession
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RewardCompletionQueue(
    context: Context,
    private val api: ApiClient,
    private val session: AdSession,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) {
    private val prefs = context.getSharedPreferences("ad-reward-completions", Context.MODE_PRIVATE)
    /**
     * The key includes the currency code and symbol, so each currency pair has its own separate
     * stored array.
     */
    private val prefsKey = "${CurrencyUnit.currency()}:${CurrencyUnit.symbol()}"
    private val signal = Channel<Unit>(Channel.CONFLATED)
    private val mutex = Mutex()
    @Volatile private var retrySeconds = 0
    @Volatile private var queueCapacity = 0
    private val lock = Any()

    init {
        synchronized(lock) {
            val ordered = loadOrders()
            // After a restart, entries that were never marked ready are sent with `completed` set
            // to null, so they are not left stuck in the queue.
            ordered.forEach { entry -> if (!entry.optBoolean("ready")) entry.put("ready", true).put("completed", JSONObject.NULL) }
            saveOrders(ordered)
        }
        // While `retrySeconds` is 0, the loop only wakes on a signal. After `applyExecution`, it
        // also flushes on a timer; for example, a missing `retry_seconds` is coerced to 1, so the
        // loop wakes every 1000 ms.
        scope.launch { while (true) { if (retrySeconds > 0) withTimeoutOrNull(retrySeconds * 1000L) { signal.receive() } else signal.receive(); flushCompletions() } }
    }

    fun applyExecution(execution: JSONObject?) {
        val result = execution?.optJSONObject("execution") ?: return
        // A value of 0 or a missing value becomes 1, which also lifts `queueCapacity` above the 0
        // that makes `enqueue` fail.
        retrySeconds = result.optInt("retry_seconds").coerceAtLeast(1)
        queueCapacity = result.optInt("queue_capacity").coerceAtLeast(1)
        signal.trySend(Unit)
    }

    suspend fun flushCompletions() {
        // The mutex keeps the timer loop and any direct caller from flushing at the same time.
        mutex.lock()
        try {
            val owner = session.currentUserId() ?: return
            // Expired entries are dropped; an entry whose expiry can't be parsed is kept.
            val ready = synchronized(lock) {
                val kept = loadOrders().filterNot { runCatching { Instant.parse(it.optString("expires_at")).toEpochMilli() <= System.currentTimeMillis() }.getOrDefault(false) }.toMutableList()
                saveOrders(kept)
                // Only entries that are ready, not yet submitted and owned by the signed-in user
                // are sent; entries of other users stay stored.
                kept.filter { it.optBoolean("ready") && !it.optBoolean("submitted") && it.optString("owner") == owner }
            }
            for (entry in ready) {
                // Stops the batch if the user changes partway through.
                if (session.currentUserId() != owner) break
                val body = JSONObject().put("session_token", entry.getString("token")).put("completed", if (entry.isNull("completed")) JSONObject.NULL else entry.getBoolean("completed")).put("shown", entry.optBoolean("shown"))
                entry.optString("trans_id").takeUnless(String::isBlank)?.let { body.put("trans_id", it) }
                try {
                    val result = api.postJson("/app/ads/reward-sessions/${entry.getString("id")}/complete", body)
                    // A final status, or a completed entry with a transaction id, leaves the queue.
                    val settled = result?.optString("status") in setOf("credited", "settled", "held", "no_reward", "expired", "rejected") || (entry.optBoolean("completed") && !entry.optString("trans_id").isBlank())
                    if (!settled) {
                        synchronized(lock) {
                            val ordered = loadOrders()
                            // The match is on the whole entry text, so an entry that `markReady`
                            // changed during the request is not marked submitted and is sent
                            // again.
                            ordered.firstOrNull { it.toString() == entry.toString() }?.let { stored ->
                                stored.put("submitted", true)
                                result?.optString("expires_at")?.takeUnless { it.isBlank() || it == "null" }?.let { stored.put("expires_at", it) }
                            }
                            saveOrders(ordered)
                        }
                        continue
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiException) {
                    // A 400, 404 or 409 response means the entry is removed. Any other failure
                    // ends the flush and keeps the entry for the next wake-up.
                    if (e.status !in setOf(400, 404, 409)) return
                } catch (e: Exception) {
                    return
                }
                synchronized(lock) {
                    // Removal also requires identical content, so an entry updated during the
                    // request survives.
                    saveOrders(loadOrders().filterNot { it.optString("id") == entry.optString("id") && it.toString() == entry.toString() }.toMutableList())
                }
            }
        } finally { mutex.unlock() }
    }

    fun markReady(order: RewardSession, ready: Boolean?, transId: String?) {
        synchronized(lock) {
            val ordered = loadOrders()
            val entry = ordered.firstOrNull { it.optString("id") == order.id }
            // Ignores unknown ids. A completed entry is only re-marked by `ready == true`, and a
            // null `ready` never overwrites a known result on an entry that is already ready.
            if (entry == null || (entry.optBoolean("completed") && ready != true) || (!entry.isNull("completed") && ready == null && entry.optBoolean("ready"))) return
            val before = entry.toString()
            entry.put("ready", true).put("completed", ready ?: JSONObject.NULL)
            if (ready == true) entry.put("shown", true)
            transId?.takeUnless(String::isBlank)?.let { entry.put("trans_id", it) }
            // Clearing `submitted` makes a changed entry eligible again; if nothing changed, there
            // is no save and no wake-up.
            if (before != entry.toString()) { entry.remove("submitted"); saveOrders(ordered); signal.trySend(Unit) }
        }
    }

    @Throws(JSONException::class)
    fun markShown(order: RewardSession) {
        synchronized(lock) {
            val ordered = loadOrders()
            ordered.firstOrNull { it.optString("id") == order.id }?.put("shown", true)
            saveOrders(ordered)
        }
    }

    @Throws(JSONException::class)
    fun enqueue(order: RewardSession) {
        synchronized(lock) {
            val ordered = loadOrders()
            // A full queue rejects only new ids; re-enqueueing an id that is already stored is
            // allowed and has no effect.
            if (queueCapacity <= 0 || ordered.size >= queueCapacity && (ordered.isEmpty() || ordered.none { it.optString("id") == order.id })) error("观看确认队列暂不可用，请稍后再试")
            if (ordered.none { it.optString("id") == order.id }) {
                ordered += JSONObject().put("id", order.id).put("owner", order.ownerUserId).put("token", order.token).put("ready", false)
                ordered.last().put("expires_at", order.expiresAt); saveOrders(ordered)
            }
        }
    }

    fun loadOrders(): MutableList<JSONObject> =
        prefs.getString(prefsKey, "[]").let(::JSONArray).let { array -> MutableList(array.length()) { array.getJSONObject(it) } }

    fun saveOrders(ordered: List<JSONObject>) {
        // `commit` writes synchronously; a failed write throws instead of losing the change
        // silently.
        if (!prefs.edit().putString(prefsKey, JSONArray(ordered).toString()).commit()) error("观看确认保存失败")
    }
}

/*
 * Polls a wallet endpoint for income receipts and shows them one at a time as short text notices
 * while a view is visible. A single suspend loop alternates between fetching a batch into an
 * IncomeNoticeQueue, under limits from a server-sent IncomeNoticePolicy, and passing the next due
 * notice to the callback. The loop ends once the AdSession path, epoch or token no longer match
 * their values at the start. Every exit, including cancellation, clears the queue and the shown
 * text.
 */
package app.reward

import android.os.SystemClock
import app.config.CurrencyUnit
import app.net.ApiClient
import app.realtime.AdSession
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class IncomeNotices(
    private val api: ApiClient,
    private val session: AdSession,
) {
    suspend fun pollIncomeNotices(
        sessionPath: String,
        visible: StateFlow<Boolean>,
        onNotice: (String?) -> Unit,
    ) {
        // Captured once so that a new session on the same path still ends polling.
        val sessionEpoch = session.updatedAt()
        // Starts from defaults and is replaced by each successful response's policy; backoff uses
        // whichever policy was last parsed.
        var policy = IncomeNoticePolicy()
        val queue = IncomeNoticeQueue()
        var nextPollAtMs = 0L
        var nextShowAtMs = 0L
        var failures = 0
        fun sameSession(): Boolean =
            session.userId == sessionPath && session.updatedAt() == sessionEpoch && !session.token.isNullOrBlank()
        try {
            while (sameSession()) {
                // Suspends until the view is visible; the session check after it catches changes
                // made meanwhile.
                visible.first { it }
                if (!sameSession()) break
                var now = SystemClock.elapsedRealtime()
                if (now >= nextPollAtMs) {
                    try {
                        val response = api.getJsonObject("/app/wallet/income-notices")
                            ?: throw IllegalStateException("\u6536\u76ca\u64ad\u62a5\u54cd\u5e94\u4e3a\u7a7a")
                        // A response that arrives after the session changed is dropped.
                        if (!sameSession()) break
                        policy = IncomeNoticePolicy.parse(response.getJSONObject("policy"))
                        // Re-read after the request so expiry times count from when the response
                        // arrived.
                        now = SystemClock.elapsedRealtime()
                        val enabled = response.getBoolean("enabled")
                        // A disabled response drops anything already queued and adds nothing.
                        if (!enabled) {
                            queue.clear()
                        }
                        val items = response.getJSONArray("items")
                        // At most policy.queueSize items are read per response; the rest are
                        // ignored.
                        val parsed = if (enabled) {
                            (0 until minOf(items.length(), policy.queueSize)).map { index ->
                                val item = items.getJSONObject(index)
                                // Lifetime is clamped to 0..600 seconds, so expires_in_seconds 900
                                // gives now + 600000 ms.
                                IncomeNotice(
                                    id = item.getString("id"),
                                    actor = item.getString("actor_key"),
                                    nickname = item.getString("nickname"),
                                    amount = item.getLong("amount"),
                                    invited = item.getBoolean("invited"),
                                    expiresAt = now + item.getLong("expires_in_seconds")
                                        .coerceIn(0L, 600L) * 1_000L,
                                )
                            }
                        } else {
                            emptyList()
                        }
                        queue.enqueueAll(parsed, now, policy)
                        // An empty batch waits the longer interval; for example, pollMs 5000 and
                        // idleMs 30000 give 30000 ms.
                        nextPollAtMs = now +
                            if (parsed.isEmpty()) maxOf(policy.pollMs, policy.idleMs) else policy.pollMs
                        failures = 0
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Exponential backoff, capped at three doublings.
                        failures = (failures + 1).coerceAtMost(3)
                        // Consecutive failures give delays of idleMs, 2×idleMs, then 4×idleMs;
                        // parse errors count as failures too.
                        nextPollAtMs = SystemClock.elapsedRealtime() + policy.idleMs * (1L shl (failures - 1))
                    }
                }
                // Going back to the loop top makes a hidden view wait for visibility again.
                if (!sameSession() || !visible.value) continue
                now = SystemClock.elapsedRealtime()
                if (now >= nextShowAtMs) {
                    val notice = queue.pollNext(now, policy)
                    if (notice != null) {
                        val formattedAmount = NumberFormat.getIntegerInstance(Locale.US).format(notice.amount)
                        onNotice("${notice.nickname} +$formattedAmount ${CurrencyUnit.symbol()}")
                        try {
                            // Shows for displayMs or until the notice expires, whichever is
                            // shorter, and ends early if the view is hidden.
                            withTimeoutOrNull(minOf(policy.displayMs, notice.expiresAt - now)) {
                                visible.first { !it }
                            }
                        } finally {
                            onNotice(null)
                        }
                        // gapMs is counted from when the notice was removed.
                        nextShowAtMs = SystemClock.elapsedRealtime() + policy.gapMs
                    }
                }
                // Show time only matters while notices are pending; otherwise the poll deadline
                // alone sets the wait.
                now = SystemClock.elapsedRealtime()
                // Sleep until the next poll or show, waking early if the view is hidden.
                val waitMs = ((if (queue.pruneExpired(now)) minOf(nextPollAtMs, nextShowAtMs) else nextPollAtMs) - now)
                    .coerceAtLeast(1L)
                withTimeoutOrNull(waitMs) {
                    visible.first { !it }
                }
            }
        } finally {
            queue.clear()
            onNotice(null)
        }
    }
}

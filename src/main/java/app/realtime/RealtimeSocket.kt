/*
 * Maintains one ticket-authenticated WebSocket to the realtime endpoint and republishes its
 * messages as flows. connect starts a loop on the main dispatcher that waits out maintenance,
 * fetches a ticket, opens the socket, and sends heartbeats while watching for server silence. When
 * the socket ends, the loop reconnects with backoff. Listener callbacks hop back onto the same
 * scope before touching socket, ready or lastHeartbeat, and use socket identity to ignore stale
 * connections. fail and the revoke messages clear the login, publish the message on stateFlow and
 * stop the loop.
 */
package app.realtime

import android.os.SystemClock

import app.config.CurrencyUnit

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import app.net.ApiClient
import app.net.ApiException

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.Response

import org.json.JSONObject

class RealtimeSocket(private val api: ApiClient, private val session: AdSession) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later connect
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val client = OkHttpClient()
    private var job: Job? = null
    private var socket: WebSocket? = null
    /**
     * Stays false until the server sends a "ready" message; heartbeats are sent only after that.
     */
    private var ready = false
    private var lastHeartbeat = 0L
    /**
     * tryless emit suspends only when 32 buffered events are unread by a subscriber.
     */
    private val events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 32)
    val eventFlow: SharedFlow<JSONObject> = events.asSharedFlow()
    /**
     * Starts from any revoke message already stored in the session, so observers see it before
     * connect runs.
     */
    private val stateMutable = MutableStateFlow(session.revokedMessage)
    val stateFlow: StateFlow<String?> = stateMutable.asStateFlow()
    var refreshMs = 500L
        private set
    private var onCancel: (() -> Unit)? = null
    /**
     * Insertion-ordered, so first() is always the oldest remembered event id.
     */
    private val seenIds = linkedSetOf<String>()

    fun connect() {
        // A second call while the loop runs does nothing; disconnect clears job so a later call
        // restarts it.
        if (job?.isActive == true) return
        job = scope.launch {
            var attempt = 0
            while (isActive) {
                // Wait until no maintenance notice is pending
                api.maintenanceFlow.first { it == null }
                // Without a token or after a revoke, the loop just polls once a second.
                if (session.revokedMessage == null && !session.token.isNullOrBlank()) {
                    val token = session.token
                    val retrySeconds = 5L
                    val waitSeconds = try {
                        val payload = api.get("/app/realtime/ticket") as? JSONObject ?: error("实时票据响应异常")
                        refreshMs = payload.getLong("refresh_ms")
                        val heartbeatSeconds = payload.getLong("heartbeat_seconds")
                        val reconnectMaxSeconds = payload.getLong("reconnect_max_seconds")
                        // Replacing the "http" prefix also turns "https" into "wss".
                        val wsUrl = (CurrencyUnit.baseUrl() + "/app/realtime/ws")
                            .replace("http", "ws")
                        // Resetting the clock here gives a new socket the full timeout before it
                        // counts as silent.
                        lastHeartbeat = SystemClock.elapsedRealtime()
                        val idleTimeoutMillis = payload.getLong("timeout_seconds") * 1000
                        // The ticket payload goes to the listener, which sends its "ticket" string
                        // as the first frame on open.
                        val current = client.newWebSocket(
                            Request.Builder().url(wsUrl).build(),
                            Listener(payload, token),
                        )
                        socket = current
                        ready = false
                        // Zero makes the first heartbeat go out on the first tick after ready.
                        var lastPingAt = 0L
                        while (
                            isActive &&
                            socket === current &&
                            session.token == token
                        ) {
                            // Drop the connection when the server has been silent too long
                            if (SystemClock.elapsedRealtime() - lastHeartbeat > idleTimeoutMillis) {
                                current.cancel()
                                socket = null
                                break
                            }
                            // With heartbeat_seconds 15, a ping goes out at most every 15000 ms. A
                            // successful ping also resets the backoff counter.
                            if (ready && SystemClock.elapsedRealtime() - lastPingAt >= 1000 * heartbeatSeconds) {
                                lastPingAt = SystemClock.elapsedRealtime()
                                attempt = 0
                                current.send(JSONObject().put("type", "heartbeat").put("foreground", true).toString())
                            }
                            delay(1000)
                        }
                        // When the inner loop ends, the socket is closed even if a listener
                        // already cleared it.
                        current.close(1000, "会话变化")
                        // A changed token reconnects at once. Otherwise backoff waits 2^attempt
                        // seconds: attempt 0 gives 1 s and attempt 4 gives 16 s. Both are capped
                        // by reconnect_max_seconds, and the exponent stops growing at 10.
                        if (session.token != token) {
                            attempt = 0
                            continue
                        }
                        // Exponential backoff, capped by the server's reconnect limit
                        (1L shl attempt.coerceAtMost(10)).coerceAtMost(reconnectMaxSeconds).also { attempt++ }
                    } catch (e: ApiException) {
                        // For these two codes the session is failed, which cancels this job, so
                        // the following delay never completes.
                        if (e.code == 20010 || e.code == 20006) {
                            fail(e.message)
                        }
                        retrySeconds
                    } catch (e: CancellationException) {
                        // Rethrown so that cancellation from disconnect ends the loop instead of
                        // being treated as a retryable error.
                        throw e
                    } catch (_: Exception) {
                        retrySeconds
                    }
                    delay(waitSeconds * 1000)
                } else {
                    delay(1000)
                }
            }
        }
    }

    fun disconnect() {
        // The server is told the app left the foreground before the socket is closed.
        socket?.send(JSONObject().put("type", "heartbeat").put("foreground", false).toString())
        socket?.close(1000, "进入后台")
        socket = null
        job?.cancel()
        job = null
    }

    /**
     * The listener runs first, while the socket is still open.
     */
    fun fail(message: String) {
        onCancel?.invoke()
        disconnect()
        session.revoked = true
        session.revokedMessage = message
        session.clearLogin()
        stateMutable.value = message
    }

    fun setOnCancelListener(listener: (() -> Unit)?) {
        onCancel = listener
    }

    /**
     * ticketValue is the access token at connect time; messages arriving after the token changes
     * are dropped.
     */
    private inner class Listener(
        private val ticket: JSONObject,
        private val ticketValue: String?,
    ) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(ticket.getString("ticket"))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // The identity check keeps a late failure from an old socket from clearing a newer
            // one.
            scope.launch { if (socket === webSocket) socket = null }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            scope.launch { if (socket === webSocket) socket = null }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Parsing happens on the OkHttp thread; non-JSON frames are silently ignored.
            val payload = runCatching { JSONObject(text) }.getOrNull() ?: return
            scope.launch {
                // Checked on the main thread, so it sees the same socket field the connect loop
                // writes.
                if (session.token != ticketValue || socket !== webSocket) return@launch
                lastHeartbeat = SystemClock.elapsedRealtime()
                // Any accepted message counts as server activity for the idle timeout.
                when (payload.optString("type")) {
                    "ready" -> ready = true
                    "heartbeat.ack" -> return@launch
                    "session.revoked", "account.disabled" -> {
                        // If "payload" exists but lacks "message", optString returns an empty
                        // string, which falls back to the default.
                        val message = payload.optJSONObject("payload")?.optString("message")?.takeIf { it.isNotEmpty() } ?: "登录已被其他会话顶替"
                        fail(message)
                        return@launch
                    }
                    "service.maintenance" -> {
                        api.updateMaintenance(payload.optJSONObject("payload"))
                        return@launch
                    }
                    else -> {
                        // Skip events already delivered, keeping at most 1000 ids
                        val id = payload.optString("id")
                        // Events without an id are never deduplicated.
                        if (!id.isBlank() && !seenIds.add(id)) return@launch
                        // Once a 1001st id is added, the oldest id is evicted, so the set stays at
                        // 1000.
                        if (seenIds.size > 1000) seenIds.remove(seenIds.first())
                        events.emit(payload)
                        return@launch
                    }
                }
                // Only "ready" reaches this point, so subscribers get a sync event after each
                // connection becomes ready.
                events.emit(JSONObject().put("type", "sync"))
            }
        }
    }

    /**
     * Clears both the session's stored message and the published state, the reverse of fail.
     */
    fun clearState() {
        session.revokedMessage = null
        stateMutable.value = null
    }

    /**
     * A logout or account deletion asked by the user: the socket closes while the server drops the
     * token, so no revoke of it reaches the app; a failed call reconnects, a finished one clears.
     */
    fun prepare() = disconnect()

    fun commit() = clearState()

    fun rollback() = connect()
}

/*
 * Tests of the app's realtime socket against the stub server's socket. homeConnected collects
 * every event the app's tokenRevoker passes on into events, opens home, and waits for a sync
 * event, so the socket is known to be accepted before a test changes server state. The tests then
 * credit, reply, revoke, toggle maintenance or send raw events under the state's lock, and wait
 * for the screen or the collected events to react. The last test skips the app's own client and
 * talks to the socket endpoint with a plain OkHttp client to check how tickets are handled.
 */
package com.ad.app.home

import androidx.compose.ui.test.assertTextEquals
import com.ad.app.appComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.printToString
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.login.signInSeed
import com.ad.app.settleUntil
import java.time.OffsetDateTime
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.FeedbackRoutes

/** The app's realtime socket against the stub server's: live credits, support replies, a disabled account and maintenance reach the open app. */
@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    private val backend = StubBackend()
    private val compose = appComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * This reads backend.server.state on every use, so it always follows the backend's current
     * server.
     */
    private val state get() = backend.server.state

    /** What the socket handed on, from the app's start; its "sync" tells that the ticket was accepted. */
    private val events = mutableListOf<JSONObject>()

    /** From the app's start, home open with its socket ready. */
    private fun homeConnected(): String {
        // With Dispatchers.Unconfined, the collector subscribes right away on the calling thread,
        // before startAtHome, so no event from the start is missed.
        CoroutineScope(Dispatchers.Unconfined).launch { compose.services.tokenRevoker.eventFlow.collect { events += it } }
        compose.startAtHome()
        // Events sent by the server before sync could arrive before the socket is ready, so the
        // tests only start after it.
        compose.settleUntil { events.any { it.optString("type") == "sync" } }
        return compose.services.storage.userId!!
    }

    private fun capsuleShows(value: String) =
        runCatching { compose.onNodeWithTag("discover-header-value", useUnmergedTree = true).assertTextEquals(value) }.isSuccess

    @Test
    fun aCreditWhileHomeIsOpenMovesTheCapsuleAndCelebrates() {
        val user = homeConnected()
        // The new user's capsule starts at 0.
        assertTrue(capsuleShows("0"))
        // The celebration stays 4 s by the composition's clock: only settleUntil moves it on.
        compose.mainClock.autoAdvance = false
        // The credit is made on the server only, so the socket is the only way the capsule can
        // learn of it.
        synchronized(state) { state.credit(user, 1234, "TEST", "入账", OffsetDateTime.now().toString()) }
        // The capsule shows 1234 as 1,234. The celebration's text starts with 入账 followed by two
        // spaces and a plus sign.
        compose.settleUntil { capsuleShows("1,234") && compose.shows("入账  +") }
        // The carousel still shows that home stays open under the celebration.
        assertTrue(compose.has("discover-carousel"))
    }

    /** A sign-in keeps home open: the capsule goes on following the credits of the account now signed in. */
    @Test
    fun aCreditAfterASignInStillMovesTheCapsule() {
        val guest = homeConnected()
        synchronized(state) { state.credit(guest, 21, "TEST", "入账", OffsetDateTime.now().toString()) }
        // A credit of 21 to the guest shows as 21, which proves the socket follows the first
        // session.
        compose.settleUntil { capsuleShows("21") }
        compose.signInSeed(backend, "13977120458")
        // The socket reconnects with the new session's ticket.
        compose.settleUntil { events.count { it.optString("type") == "sync" } == 2 }
        val user = compose.services.storage.userId!!
        // The signed-in account may already hold a balance, so the expected value is the server's
        // balance_after, not 37.
        val balance = synchronized(state) { state.credit(user, 37, "TEST", "入账", OffsetDateTime.now().toString()).getInt("balance_after") }
        // The %,d format groups digits the way the capsule does, for example 1234 becomes 1,234.
        compose.settleUntil { capsuleShows("%,d".format(balance)) }
    }

    @Test
    fun aSupportReplyShowsItsNotice() {
        val user = homeConnected()
        synchronized(state) {
            // The ticket belongs to the connected user and has no messages yet, so the reply below
            // is its first.
            state.feedbackTickets["1001"] = JSONObject().put("id", "1001").put("user_id", user).put("messages", JSONArray())
            // The reply is made inside the same lock that added the ticket.
            FeedbackRoutes.reply(state, "1001", "已为您补发金币")
        }
        compose.settleUntil { compose.shows("收到新的客服回复") }
    }

    /** A revoked session, as a disabled account: only the socket tells this message (a disabled account's next call answers 20010 too). */
    @Test
    fun aSessionEndedElsewhereGetsTheForcedLogoutDialog() {
        homeConnected()
        // The session revoked is the app's current token, with the reason the dialog should show.
        synchronized(state) { state.revoke(compose.services.storage.token!!, "账号已在另一台设备登录") }
        // The dialog shows both its title and the reason given on the server.
        compose.settleUntil { compose.shows("登录已退出") && compose.shows("账号已在另一台设备登录") }
    }

    @Test
    fun aMaintenanceNoticeShowsAndClears() {
        homeConnected()
        // Maintenance is switched on with a title and a message; the message is what the app
        // shows.
        synchronized(state) { state.maintenance(JSONObject().put("enabled", true).put("title", "系统维护").put("message", "维护中，稍后恢复")) }
        compose.settleUntil { compose.shows("维护中，稍后恢复") }
        // Switching maintenance off has to remove the notice again.
        synchronized(state) { state.maintenance(JSONObject().put("enabled", false)) }
        compose.settleUntil { !compose.shows("维护中，稍后恢复") }
    }

    @Test
    fun anEventDeliveredTwiceIsHandledOnce() {
        val user = homeConnected()
        // The event has a fixed id, so the second copy is a true duplicate.
        val event = JSONObject().put("id", "ev-twice").put("type", "feedback.reply").put("payload", JSONObject())
        synchronized(state) {
            state.sockets.send(user, null, event)
            state.sockets.send(user, null, event)
            // A copy with a new id is sent last, as a marker that delivery has passed the
            // duplicates.
            state.sockets.send(user, null, JSONObject(event.toString()).put("id", "ev-next"))
        }
        // Waiting for the marker ensures both earlier sends have had their turn.
        compose.settleUntil { events.any { it.optString("id") == "ev-next" } }
        // Only events that carry an id are compared; ev-twice appears once before ev-next.
        assertEquals(listOf("ev-twice", "ev-next"), events.filter { it.has("id") }.map { it.getString("id") })
    }

    @Test
    fun aWrongTicketGetsNoReady() {
        // Only the user id is awaited here; home and the app's own socket don't matter to this
        // test.
        compose.settleUntil { compose.services.storage.userId != null }
        // A separate server session is opened for the same user, so the app's own ticket is left
        // alone.
        val token = synchronized(state) { state.openSession(compose.services.storage.userId!!) }
        val client = OkHttpClient()
        // The ticket is fetched over HTTP with the new session's bearer token and read from
        // data.ticket.
        val ticket = client.newCall(Request.Builder().url(backend.server.baseUrl() + "/app/realtime/ticket").header("Authorization", "Bearer $token").build())
            .execute().use { JSONObject(it.body!!.string()).getJSONObject("data").getString("ticket") }
        // Replacing http with ws turns the server's base URL into the socket URL; an https base
        // becomes wss.
        val ws = backend.server.baseUrl().replace("http", "ws") + "/app/realtime/ws"

        // Each call opens a new socket, sends the given first frame and then a foreground
        // heartbeat, and queues each frame's type, or the close code on closing.
        fun open(first: String): LinkedBlockingQueue<String> {
            val frames = LinkedBlockingQueue<String>()
            client.newWebSocket(Request.Builder().url(ws).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(first)
                    webSocket.send(JSONObject().put("type", "heartbeat").put("foreground", true).toString())
                }
                override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text).getString("type") }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { frames += "closed $code" }
            })
            return frames
        }

        val wrong = open("rt-wrong")
        // A made-up ticket gets the socket closed with 1008 before any ready frame.
        assertEquals("closed 1008", wrong.poll(10, TimeUnit.SECONDS))
        val right = open(ticket)
        // A valid ticket gets ready, and only after that does the heartbeat get its ack.
        assertEquals("ready", right.poll(10, TimeUnit.SECONDS))
        assertEquals("heartbeat.ack", right.poll(10, TimeUnit.SECONDS))
        // A ticket is taken once.
        assertEquals("closed 1008", open(ticket).poll(10, TimeUnit.SECONDS))
    }
}

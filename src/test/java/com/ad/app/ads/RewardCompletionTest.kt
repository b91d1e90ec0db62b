/*
 * Completes reward sessions by posting as RewardCompletionQueue does, then reads the wallet, the
 * ledger and the reward status. A repeated completion returns the same transaction and credits 50
 * only once. A completion sent without verification waits until the shown and rewarded events for
 * the session have arrived.
 */
package com.ad.app.ads

import app.startup.LoadResult
import com.ad.app.StubBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A reward session's completion credits the stub server's wallet once, through AdsRepository and ApiClient. */
@RunWith(RobolectricTestRunner::class)
class RewardCompletionTest {
    @get:Rule
    val backend = StubBackend()

    @Test
    fun completionSentTwiceCreditsOnce() = runBlocking {
        val services = signedInServices()
        val session = services.newRewardSession()
        val first = services.complete(session, true)!!
        // The same session and token are posted again.
        val second = services.complete(session, true)!!

        assertEquals("credited", first.getString("status"))
        // The repeat returns the first transaction instead of creating a new one.
        assertEquals(first.getString("transaction_id"), second.getString("transaction_id"))
        val user = services.storage.userId!!
        assertEquals(50, backend.server.state.balance(user))
        // One ledger entry confirms the wallet was credited a single time.
        assertEquals(1, backend.server.state.ledger.size)
        val status = (services.rewardProcessor.fetchRewardStatus(session.id) as LoadResult.Success).value
        assertEquals("credited", status.status)
        assertEquals(50, status.walletAmount)
        assertEquals(50, status.balance)
    }

    @Test
    fun unverifiedCompletionWaitsForTheRewardedEvent() = runBlocking {
        val services = signedInServices()
        val session = services.newRewardSession()
        val user = services.storage.userId!!

        // With completed null, complete sends a null completed and shown = false. The server
        // records it as awaiting_receipt and credits nothing.
        assertEquals("awaiting_receipt", services.complete(session, null)!!.getString("status"))
        assertEquals(0, backend.server.state.balance(user))

        // The events AdEventReporter sends for the play: shown, with the SDK options naming the
        // session, then rewarded, for the same request.
        val shown = JSONObject().put("event_id", "e1").put("request_id", "r1").put("kind", "shown")
            .put("raw", JSONObject().put("options", JSONObject().put("reward_session_id", session.id)))
        // The rewarded event shares request_id r1 with the shown event. Through it, the rewarded
        // event is linked to the session that the shown event names in its options.
        val rewarded = JSONObject().put("event_id", "e2").put("request_id", "r1").put("kind", "rewarded")
        services.apiClient.postWithBody(
            "/app/ads/execution-events",
            JSONObject().put("owner_user_id", user).put("events", JSONArray().put(shown).put(rewarded)),
        )
        // Completing again after the events arrive turns the session into credited.
        services.complete(session, null)

        val status = (services.rewardProcessor.fetchRewardStatus(session.id) as LoadResult.Success).value
        assertEquals("credited", status.status)
        assertEquals(50, backend.server.state.balance(user))
        assertEquals(1, backend.server.state.ledger.size)
    }
}

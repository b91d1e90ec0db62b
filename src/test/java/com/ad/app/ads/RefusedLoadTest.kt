/*
 * Marks the reward box slot as refused in the ad SDK and runs PayHandler.claimReward on the main
 * dispatcher. It expects a failed result with the load-failure message, a zero balance, and the
 * one reward session the server created before the load failed.
 */
package com.ad.app.ads

import android.app.Activity
import android.os.Looper
import com.ad.app.StubBackend
import com.windmill.sdk.WindMillAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A placement the ad SDK refuses ends the reward play as a failed load, and nothing is credited. */
@RunWith(RobolectricTestRunner::class)
class RefusedLoadTest {
    @get:Rule
    val backend = StubBackend()

    @After
    fun clearRefusals() {
        // refusedPlacementIds is a shared mutable set on WindMillAd, so it is emptied after each
        // test and later tests do not see a refused slot.
        WindMillAd.refusedPlacementIds.clear()
    }

    /** Runs the main looper, where the loader and the SDK stand-in work, until [job] is done. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> awaitOnMain(job: Deferred<T>): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (!job.isCompleted && System.currentTimeMillis() < deadline) {
            // Robolectric runs main-looper tasks only when the looper is idled. Without this loop
            // the job on Dispatchers.Main would never advance.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If the 20 s deadline passes first, getCompleted throws because the job is still active,
        // and the test fails.
        return job.getCompleted()
    }

    @Test
    fun refusedRewardPlacementFailsWithoutCredit() {
        Robolectric.buildActivity(Activity::class.java).setup()
        val services = runBlocking { consentedServices() }
        val slot = services.rewardBoxSlot()
        // The slot's code is used as the placement id the SDK refuses.
        WindMillAd.refusedPlacementIds += slot.code

        val result = awaitOnMain(CoroutineScope(Dispatchers.Main).async {
            services.payHandler.claimReward(slot, false, {}, {})
        })

        assertFalse(result.success)
        assertEquals("广告加载失败，请稍后再试", result.message)
        assertEquals(0, backend.server.state.balance(services.storage.userId!!))
        // Exactly one session exists, so the session was created on the server and the failure
        // happened at the ad load.
        assertEquals(1, backend.server.state.rewardSessions.size)
    }
}

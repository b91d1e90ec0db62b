/*
 * Drives RewardBoxController against the stub server after a credited reward play. With a daily
 * limit of 1, the box is shown as done and the server refuses a new session with code 40011. With
 * the seeded settings, the box instead cools down, shows its next opening time, and lists the play
 * in its history.
 */
package com.ad.app.ads

import app.reward.RewardBoxController
import app.startup.LoadResult
import com.ad.app.StubBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reward box's daily limit and cooldown, as the stub server counts them and the controller shows them. */
@RunWith(RobolectricTestRunner::class)
class RewardBoxLimitTest {
    @get:Rule
    val backend = StubBackend()

    /** Refreshes and waits until a newly fetched box state has been applied. */
    private suspend fun refreshed(controller: RewardBoxController) {
        // refresh only starts the fetch. The wait ends once boxState is a different object and no
        // refresh is running.
        val before = controller.boxState()
        controller.refresh()
        // The check uses identity (===), so a newly fetched state counts even when it is equal to
        // the old one.
        withTimeout(10_000) { while (controller.boxState() === before || controller.isRefreshing()) delay(20) }
    }

    @Test
    fun dailyLimitReachedClosesTheBox() = runBlocking {
        // The seed is changed before signing in, so the server counts this limit from the first
        // play.
        backend.server.state.seed.getJSONObject("reward_box").put("daily_limit", 1)
        val services = signedInServices()
        // This single credited play uses up the one play allowed today.
        services.complete(services.newRewardSession(), true)
        // SupervisorJob keeps one failing child from cancelling the controller's other work. The
        // scope is cancelled at the end so nothing runs past the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val controller = RewardBoxController(services, scope, {})
        refreshed(controller)

        assertTrue(controller.uiState().dailyDone)
        assertFalse(controller.uiState().playable)
        assertEquals("今天的盲盒已领完，明天再来", controller.statusText(System.currentTimeMillis()))
        val refused = services.rewardProcessor.createRewardSession(services.rewardBoxSlot()) as LoadResult.Failure
        assertEquals(40011, refused.error.code)
        scope.cancel()
    }

    @Test
    fun cooldownFollowsACreditedPlay() = runBlocking {
        val services = signedInServices()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val controller = RewardBoxController(services, scope, {})
        refreshed(controller)
        assertTrue(controller.uiState().playable)

        // A credited play, not a failed one, starts the cooldown that the next refresh reports.
        services.complete(services.newRewardSession(), true)
        refreshed(controller)

        assertFalse(controller.uiState().playable)
        assertEquals("cooling", controller.boxState()!!.reason)
        // nextAvailableAt is compared against the current time, so the cooldown must still be
        // running.
        assertTrue(controller.uiState().nextAvailableAt!! > System.currentTimeMillis())
        assertTrue(controller.statusText(System.currentTimeMillis()).startsWith("下次开启"))
        assertEquals(1, controller.history().size)
        scope.cancel()
    }
}

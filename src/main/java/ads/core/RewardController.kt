/*
 * Wraps an AdProvider to play, prepare and fetch ads, and turns a reward claim into an AppNavGraph
 * result. For rewarded plays it may poll the callback by event id. It then maps the final status
 * to a success flag, a message and a wallet amount, and records a local reward only when asked to.
 */
package ads.core

import android.view.ViewGroup
import app.config.CurrencyUnit
import app.model.AdRewardStatus
import app.model.AdSlot
import app.model.AdType
import app.reward.RewardTracker
import app.startup.LoadResult
import kotlinx.coroutines.delay

internal class RewardController(
    private val player: AdProvider,
    private val callback: (suspend (String) -> LoadResult<AdRewardStatus>)?,
    private val rewardNotifier: RewardTracker?
) {
    suspend fun showAd(
        slot: AdSlot,
        container: ViewGroup
    ): Any = player.loadSplash(
        slot = slot,
        host = container
    )

    suspend fun requestAd(
        slot: AdSlot,
        beforeShow: () -> Unit = {}
    ): Boolean {
        // Only Completed counts as success; every other outcome, including Rewarded, yields false.
        return when (player.loadInterstitial(slot, beforeShow)) {
            AdOutcome.Completed -> true
            else -> false
        }
    }

    suspend fun playAdSequence(slot: AdSlot, container: ViewGroup): Boolean {
        return when (playAd(slot, container)) {
            AdOutcome.Completed -> true
            else -> false
        }
    }

    suspend fun playAd(slot: AdSlot, container: ViewGroup): AdOutcome {
        return if (slot.adType == AdType.NATIVE) player.loadNative(slot, container) else player.loadBanner(slot, container)
    }

    suspend fun prepareAd(slot: AdSlot, container: ViewGroup): Boolean {
        return when (player.loadNative(slot, container)) {
            AdOutcome.Completed -> true
            else -> false
        }
    }

    /**
     * Each AdOutcome maps to a fixed result. Only Rewarded and Interrupted pass their event id to
     * onRewardAccepted, and only Rewarded waits on the reward status.
     */
    suspend fun claimReward(
        slot: AdSlot,
        playFullAdBeforeClaim: Boolean,
        beforeShow: () -> Unit,
        onRewardAccepted: (eventId: String) -> Unit
    ): AppNavGraph {
        return when (
            val outcome = player.loadReward(
                slot = slot,
                onClosed = beforeShow
            )
        ) {
            is AdOutcome.Displayed -> AppNavGraph(
                success = false,
                message = "本次为补签广告展示"
            )

            is AdOutcome.Rewarded -> {
                outcome.eventId?.let(onRewardAccepted)
                pollReward(
                    eventId = outcome.eventId,
                    shouldNotifyLocal = playFullAdBeforeClaim
                )
            }

            // Completed carries no event id, yet it is reported as a success whose reward is still
            // on its way.
            AdOutcome.Completed -> AppNavGraph(
                success = true,
                message = "奖励发放中，稍后到账"
            )

            AdOutcome.Skipped -> AppNavGraph(
                success = false,
                message = "完整观看后才能获得奖励"
            )

            is AdOutcome.Interrupted -> {
                // The event id is still handed to onRewardAccepted and returned, even though
                // success is false.
                outcome.eventId?.let(onRewardAccepted)
                AppNavGraph(
                    success = false,
                    message = "观看已中断，结果待核验",
                    eventId = outcome.eventId
                )
            }

            is AdOutcome.Failed -> AppNavGraph(
                success = false,
                message = outcome.reason
            )

            is AdOutcome.Blocked -> AppNavGraph(
                success = false,
                message = outcome.reason
            )

            is AdOutcome.Deferred -> AppNavGraph(
                success = false,
                message = outcome.reason
            )
        }
    }

    private suspend fun pollReward(
        eventId: String?,
        shouldNotifyLocal: Boolean
    ): AppNavGraph {
        // With no event id or no callback there is nothing to poll, so the claim is treated as in
        // progress.
        if (eventId.isNullOrBlank() || callback == null) {
            return AppNavGraph(
                success = true,
                message = "奖励发放中，稍后到账",
                eventId = eventId
            )
        }

        var latestStatus: AdRewardStatus? = null
        // Makes up to six queries with 500 ms pauses between them, so at most five pauses or about
        // 2.5 s of waiting. Failed queries are ignored and do not end the loop.
        repeat(6) { attempt ->
            when (val result = callback.invoke(eventId)) {
                is LoadResult.Success -> {
                    latestStatus = result.value
                    // Any status outside these three ends polling at once. That includes
                    // awaiting_price_auth and held_policy, which resolveStatus still treats as
                    // pending.
                    if (result.value.status !in setOf("pending", "awaiting_receipt", "awaiting_completion")) {
                        return resolveStatus(result.value, shouldNotifyLocal)
                    }
                }

                is LoadResult.Failure -> Unit
            }
            if (attempt < 5) {
                delay(500)
            }
        }

        // If the replies were still waiting, the last one is resolved and gives an in-progress
        // result. If every query failed, the generic in-progress result below is returned.
        latestStatus?.let { status ->
            return resolveStatus(status, shouldNotifyLocal)
        }

        return AppNavGraph(
            success = true,
            message = "奖励发放中，稍后到账",
            eventId = eventId
        )
    }

    private fun resolveStatus(
        status: AdRewardStatus,
        shouldNotifyLocal: Boolean
    ): AppNavGraph {
        // Waiting states count as success with no wallet amount; only awaiting_price_auth gets its
        // own message.
        if (status.status in setOf("pending", "awaiting_receipt", "awaiting_completion", "awaiting_price_auth", "held_policy")) {
            return AppNavGraph(
                success = true,
                message = when (status.status) {
                    "awaiting_price_auth" -> "广告收益待核验，尚未到账"
                    else -> "奖励发放中，稍后到账"
                },
                eventId = status.eventId,
                rewardStatus = status
            )
        }
        // A settled status with a zero or negative amount is still a success, but it carries the
        // no-credit message instead of an amount.
        if (status.walletAmount <= 0) {
            return AppNavGraph(
                success = true,
                message = NoCreditMessage,
                eventId = status.eventId,
                rewardStatus = status
            )
        }
        // The local record is made only for claims with playFullAdBeforeClaim, and only for
        // positive amounts.
        if (shouldNotifyLocal) {
            rewardNotifier?.playSound(
                label = "激励视频奖励",
                creditedPoints = status.walletAmount
            )
        }
        return AppNavGraph(
            success = true,
            message = null,
            walletAmount = status.walletAmount,
            eventId = status.eventId,
            rewardStatus = status
        )
    }

    companion object {
        /**
         * Built once when the companion initializes, using the default currency unit's label at
         * that moment.
         */
        private val NoCreditMessage = "本次奖励已核验，暂无可入账${CurrencyUnit.symbol()}"
    }
}

/*
 * The result of a reward claim (RewardController.claimReward): whether it succeeded, the message
 * to show, the credited wallet amount, the reward event id and the server's reward status.
 */
package ads.core

import app.model.AdRewardStatus

data class AppNavGraph(
    val success: Boolean,
    val message: String?,
    val walletAmount: Int = 0,
    val eventId: String? = null,
    val rewardStatus: AdRewardStatus? = null,
)

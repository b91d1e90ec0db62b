/*
 * Immutable state for the new-user reward flow. Its defaults start as loading, with no reward, an
 * empty code, and no claim, error or message.
 */
package app.invite

import app.model.NewUserReward

/** The claim state under the name its view model gives it. */
typealias InviteClaimState = NewUserRewardState

data class NewUserRewardState(
    val loading: Boolean = true,
    val reward: NewUserReward? = null,
    val code: String = "",
    val claiming: Boolean = false,
    /** 领取前的二次确认 */
    val confirmClaim: Boolean = false,
    /** 领取成功后到账金额 */
    val credited: Int? = null,
    val error: String? = null,
    val message: String? = null,
    val verifyRequired: Boolean = false,
    val rewardUnconfirmed: Boolean = false
)

/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): the reward a played
 * reward ad grants, with its transaction id.
 */
package com.windmill.sdk.reward

class WMRewardInfo(
    val isReward: Boolean,
    val trans_id: String?,
    val user_id: String?,
    val third_trans_id: String? = null,
    val customData: String? = null,
)

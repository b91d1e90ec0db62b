/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): a reward ad request.
 */
package com.windmill.sdk.reward

class WMRewardAdRequest(
    val placementId: String,
    val userId: String?,
    val options: Map<String, Any>,
)

/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): a banner ad request.
 */
package com.windmill.sdk.banner

class WMBannerAdRequest(
    val placementId: String,
    val userId: String?,
    val options: Map<String, Any>,
)

/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): an interstitial ad
 * request.
 */
package com.windmill.sdk.interstitial

class WMInterstitialAdRequest(
    val placementId: String,
    val userId: String?,
    val options: Map<String, Any>,
)

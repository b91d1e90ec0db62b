/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): a native ad request.
 */
package com.windmill.sdk.natives

class WMNativeAdRequest(
    val placementId: String,
    val userId: String?,
    val options: Map<String, Any>,
)

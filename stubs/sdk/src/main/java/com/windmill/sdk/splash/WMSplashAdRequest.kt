/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): a splash ad request.
 */
package com.windmill.sdk.splash

class WMSplashAdRequest(
    val placementId: String,
    val userId: String?,
    val options: Map<String, Any>,
)

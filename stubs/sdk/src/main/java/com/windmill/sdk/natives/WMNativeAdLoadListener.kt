/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): what a native ad load
 * tells the app.
 */
package com.windmill.sdk.natives

import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo

interface WMNativeAdLoadListener {
    fun onNativeAdLoadSuccess(list: MutableList<WMNativeAdData>?)
    fun onAdError(info: AdInfo?, error: WindMillError?)
    fun onAdClick(info: AdInfo?)
    fun onDislikeShow(info: AdInfo?)
    fun onDislikeClick(info: AdInfo?, reason: String?)
    fun onCancelDislikeClick(info: AdInfo?)
}

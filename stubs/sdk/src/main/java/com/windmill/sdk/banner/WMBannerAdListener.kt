/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): what a banner view
 * tells the app. The stand-in never refreshes a banner by itself.
 */
package com.windmill.sdk.banner

import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo

interface WMBannerAdListener {
    fun onBannerAdLoadSuccess()
    fun onBannerAdPreLoadSuccess()
    fun onBannerAdLoadFail(info: AdInfo?, error: WindMillError)
    fun onBannerAdPreLoadFailed(info: AdInfo?, error: WindMillError)
    fun onBannerAdShow(info: AdInfo?)
    fun onBannerAdShowFailed(info: AdInfo?)
    fun onBannerAdClick(info: AdInfo?)
    fun onBannerAdClose(info: AdInfo?)
    fun onBannerAdAutoRefreshed(info: AdInfo)
    fun onBannerAdAutoRefreshFail(info: AdInfo, error: WindMillError)
}

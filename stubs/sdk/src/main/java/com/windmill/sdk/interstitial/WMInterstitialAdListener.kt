/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): what an interstitial
 * ad tells the app. Play end is told when the user closes the ad.
 */
package com.windmill.sdk.interstitial

import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo

interface WMInterstitialAdListener {
    fun onInterstitialAdLoadSuccess()
    fun onInterstitialAdPreLoadSuccess()
    fun onInterstitialAdLoadFail(info: AdInfo?, error: WindMillError?)
    fun onInterstitialAdPreLoadFail(info: AdInfo?, error: WindMillError?)
    fun onInterstitialAdPlayStart(info: AdInfo?)
    fun onInterstitialAdPlayFailed(info: AdInfo?, error: WindMillError?)
    fun onInterstitialAdPlayClicked(info: AdInfo?)
    fun onInterstitialAdPlayEnd(info: AdInfo?)
}

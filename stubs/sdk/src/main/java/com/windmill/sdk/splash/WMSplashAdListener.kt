/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): what a splash ad
 * tells the app.
 */
package com.windmill.sdk.splash

import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo

interface WMSplashAdListener {
    fun onSplashAdLoadSuccess()
    fun onSplashAdPreLoadSuccess()
    fun onSplashAdLoadFaild(error: WindMillError)
    fun onSplashAdPreloadFaild(error: WindMillError)
    fun onSplashAdLoadTimeout(info: AdInfo?)
    fun onSplashAdShow(info: AdInfo)
    fun onSplashAdShowFailed(info: AdInfo)
    fun onSplashAdClick(info: AdInfo)
    fun onSplashAdDismiss(info: AdInfo)
}

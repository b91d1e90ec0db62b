/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): what a reward ad
 * tells the app.
 */
package com.windmill.sdk.reward

import android.app.Activity
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo

interface WMRewardAdListener {
    fun onRewardAdBeforeLoad(info: AdInfo): Map<String, Any>?
    fun onRewardAdLoadSuccess()
    fun onRewardAdPreLoadSuccess()
    fun onRewardAdLoadFaild(info: AdInfo, error: WindMillError)
    fun onRewardAdPreLoadFaild(info: AdInfo, error: WindMillError)
    fun onRewardAdShow(info: AdInfo)
    fun onRewardAdShowFailed(info: AdInfo)
    fun onRewardAdClick(info: AdInfo)
    fun onVideoPlayVolumeOnPlaying(activity: Activity?)
    fun onVideoPlayVolumeOnPause(activity: Activity?)

    /** The played ad's reward; [extra] carries "trans_id" (also in "reward_info" as WMRewardInfo). */
    fun onRewardVerify(info: AdInfo, verified: Boolean, extra: MutableMap<String, Any>)
    fun onRewardAdDismiss(info: AdInfo)
}

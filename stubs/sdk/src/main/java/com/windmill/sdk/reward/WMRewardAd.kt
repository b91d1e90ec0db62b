/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): a reward video. It
 * loads on the main thread, shows a full-screen dialog over the Activity, plays for
 * WindMillAd.playMillis, then verifies the reward with a new transaction id; closing the dialog
 * dismisses the ad. Closing before the play ends grants no reward. An ad loads and shows once.
 * Destroying a shown ad stops its play; its dialog stays until the user closes it, like the
 * SDK's own ad screen.
 */
package com.windmill.sdk.reward

import android.app.Activity
import com.windmill.sdk.StandIn
import com.windmill.sdk.WindMillAd
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import java.util.UUID

class WMRewardAd(private val activity: Activity, private val request: WMRewardAdRequest) {
    private var listener: WMRewardAdListener? = null
    private var info: AdInfo = StandIn.newInfo(request.placementId, StandIn.TYPE_REWARD, request.userId, request.options)
    private var loaded = false
    private var destroyed = false
    private var overlay: StandIn.Overlay? = null
    private var playEnd: Runnable? = null

    fun setRewardAdListener(listener: WMRewardAdListener?) {
        this.listener = listener
    }

    private fun isReady(): Boolean = loaded && !destroyed

    fun loadAd() {
        StandIn.post {
            if (destroyed) return@post
            val extra = listener?.onRewardAdBeforeLoad(info).orEmpty()
            info = StandIn.newInfo(request.placementId, StandIn.TYPE_REWARD, request.userId, request.options + extra)
            val error = StandIn.loadError(request.placementId)
            if (error != null) {
                listener?.onRewardAdLoadFaild(info, error)
            } else {
                loaded = true
                listener?.onRewardAdLoadSuccess()
            }
        }
    }

    /** Shows the loaded ad over [activity]; [options] are accepted and not used. */
    fun show(activity: Activity?, options: Map<String, Any>?) {
        val host = activity ?: this.activity
        if (!isReady() || host.isFinishing || host.isDestroyed) {
            StandIn.post { if (!destroyed) listener?.onRewardAdShowFailed(info) }
            return
        }
        val shown = StandIn.Overlay(host, "激励视频", request.placementId, "跳过",
            onClick = { listener?.onRewardAdClick(info) },
            onClose = {
                StandIn.cancel(playEnd)
                overlay = null
                listener?.onRewardAdDismiss(info)
                if (destroyed) listener = null
            })
        loaded = false
        overlay = shown
        shown.show()
        listener?.onRewardAdShow(info)
        playEnd = StandIn.postDelayed(WindMillAd.playMillis) {
            if (destroyed || overlay !== shown) return@postDelayed
            val reward = WMRewardInfo(isReward = true, trans_id = UUID.randomUUID().toString(), user_id = info.userId)
            shown.setCloseLabel("关闭")
            listener?.onRewardVerify(info, true, mutableMapOf(
                "trans_id" to reward.trans_id!!,
                "user_id" to reward.user_id.orEmpty(),
                "reward_info" to reward,
            ))
        }
    }

    fun destroy() {
        destroyed = true
        loaded = false
        StandIn.cancel(playEnd)
        if (overlay == null) listener = null
    }
}

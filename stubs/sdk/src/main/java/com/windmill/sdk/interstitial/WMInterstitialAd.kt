/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): an interstitial ad.
 * It loads on the main thread and shows a full-screen dialog over the Activity; play starts when it
 * shows and ends when the user closes it. An ad loads and shows once; destroying a shown ad leaves
 * its dialog until the user closes it, like the SDK's own ad screen.
 */
package com.windmill.sdk.interstitial

import android.app.Activity
import com.windmill.sdk.StandIn
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo

class WMInterstitialAd(private val activity: Activity, private val request: WMInterstitialAdRequest) {
    private var listener: WMInterstitialAdListener? = null
    private val info: AdInfo = StandIn.newInfo(request.placementId, StandIn.TYPE_INTERSTITIAL, request.userId, request.options)
    private var loaded = false
    private var destroyed = false
    private var overlay: StandIn.Overlay? = null

    fun setInterstitialAdListener(listener: WMInterstitialAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        StandIn.post {
            if (destroyed) return@post
            val error = StandIn.loadError(request.placementId)
            if (error != null) {
                listener?.onInterstitialAdLoadFail(info, error)
            } else {
                loaded = true
                listener?.onInterstitialAdLoadSuccess()
            }
        }
    }

    /** Shows the loaded ad over [activity]; [options] are accepted and not used. */
    fun show(activity: Activity?, options: Map<String, Any>?) {
        val host = activity ?: this.activity
        if (!loaded || destroyed || host.isFinishing || host.isDestroyed) {
            StandIn.post {
                if (!destroyed) listener?.onInterstitialAdPlayFailed(info, WindMillError(WindMillError.ERROR_PLAY, "ad not ready"))
            }
            return
        }
        loaded = false
        val shown = StandIn.Overlay(host, "插屏广告", request.placementId, "关闭",
            onClick = { listener?.onInterstitialAdPlayClicked(info) },
            onClose = {
                overlay = null
                listener?.onInterstitialAdPlayEnd(info)
                if (destroyed) listener = null
            })
        overlay = shown
        shown.show()
        listener?.onInterstitialAdPlayStart(info)
    }

    fun destroy() {
        destroyed = true
        loaded = false
        if (overlay == null) listener = null
    }
}

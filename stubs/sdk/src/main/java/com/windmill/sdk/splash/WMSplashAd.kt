/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): a splash ad. It loads
 * on the main thread and draws a plain full-size view into the container the app gives it; the ad
 * ends after WindMillAd.playMillis or when the user taps skip, and its view leaves the container.
 */
package com.windmill.sdk.splash

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.windmill.sdk.StandIn
import com.windmill.sdk.StandIn.detach
import com.windmill.sdk.WindMillAd
import com.windmill.sdk.models.AdInfo

class WMSplashAd(private val activity: Activity, private val request: WMSplashAdRequest) {
    private var listener: WMSplashAdListener? = null
    private val info: AdInfo = StandIn.newInfo(request.placementId, StandIn.TYPE_SPLASH, request.userId, request.options)
    private var loaded = false
    private var destroyed = false
    private var face: View? = null
    private var playEnd: Runnable? = null

    fun setSplashAdListener(listener: WMSplashAdListener?) {
        this.listener = listener
    }

    /** Loads without showing; showAd shows it. */
    fun loadAdOnly() {
        StandIn.post {
            if (destroyed) return@post
            val error = StandIn.loadError(request.placementId)
            if (error != null) {
                listener?.onSplashAdLoadFaild(error)
            } else {
                loaded = true
                listener?.onSplashAdLoadSuccess()
            }
        }
    }

    fun showAd(container: ViewGroup) {
        if (!loaded || destroyed || face != null) {
            StandIn.post { if (!destroyed) listener?.onSplashAdShowFailed(info) }
            return
        }
        loaded = false
        val skip = StandIn.text(activity, "跳过").apply { contentDescription = "跳过广告" }
        val shown = StandIn.adFace(activity, "开屏广告", request.placementId, skip).apply {
            setOnClickListener { listener?.onSplashAdClick(info) }
        }
        skip.setOnClickListener { end(shown) }
        face = shown
        container.addView(shown, StandIn.fill())
        listener?.onSplashAdShow(info)
        playEnd = StandIn.postDelayed(WindMillAd.playMillis) { end(shown) }
    }

    private fun end(shown: View) {
        if (face !== shown) return
        StandIn.cancel(playEnd)
        face = null
        shown.detach()
        listener?.onSplashAdDismiss(info)
    }

    fun destroy() {
        destroyed = true
        loaded = false
        StandIn.cancel(playEnd)
        face?.detach()
        face = null
        listener = null
    }
}

/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): a native ad loader.
 * loadAd answers on the main thread with the asked number of ads for the app to draw (see
 * WMNativeAdData), or with a load error.
 */
package com.windmill.sdk.natives

import android.content.Context
import com.windmill.sdk.StandIn

class WMNativeAd(private val context: Context, private val request: WMNativeAdRequest) {
    private var listener: WMNativeAdLoadListener? = null
    private var destroyed = false

    fun setNativeAdLoadListener(listener: WMNativeAdLoadListener?) {
        this.listener = listener
    }

    fun loadAd(count: Int) {
        StandIn.post {
            if (destroyed) return@post
            val error = StandIn.loadError(request.placementId)
            if (error != null) {
                listener?.onAdError(StandIn.newInfo(request.placementId, StandIn.TYPE_NATIVE, request.userId, request.options), error)
                return@post
            }
            val ads = MutableList(count.coerceAtLeast(1)) { index ->
                val info = StandIn.newInfo(request.placementId, StandIn.TYPE_NATIVE, request.userId, request.options)
                WMNativeAdData(info, "广告 ${index + 1}", request.placementId, "查看详情") {
                    listener?.onDislikeClick(info, "不感兴趣")
                }.also { info.nativeAdData = it }
            }
            listener?.onNativeAdLoadSuccess(ads)
        }
    }

    fun destroy() {
        destroyed = true
        listener = null
    }
}

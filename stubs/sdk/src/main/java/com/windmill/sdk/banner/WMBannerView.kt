/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): a banner view. The
 * app puts the view where the banner goes; loadAd loads on the main thread and draws a plain ad
 * into the view, which counts as shown once the view is attached to a window. The close text
 * removes the ad and tells the app.
 */
package com.windmill.sdk.banner

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.windmill.sdk.StandIn
import com.windmill.sdk.models.AdInfo

class WMBannerView(context: Context) : FrameLayout(context) {
    private var listener: WMBannerAdListener? = null
    private var info: AdInfo? = null
    private var destroyed = false
    private var pendingShow: OnAttachStateChangeListener? = null

    fun setBannerAdListener(listener: WMBannerAdListener?) {
        this.listener = listener
    }

    fun loadAd(request: WMBannerAdRequest) {
        StandIn.post {
            if (destroyed) return@post
            val loaded = StandIn.newInfo(request.placementId, StandIn.TYPE_BANNER, request.userId, request.options)
            info = loaded
            val error = StandIn.loadError(request.placementId)
            if (error != null) {
                listener?.onBannerAdLoadFail(loaded, error)
                return@post
            }
            removeAllViews()
            val close = StandIn.text(context, "×").apply { contentDescription = "关闭广告" }
            val face = StandIn.adFace(context, "横幅广告", request.placementId, close).apply {
                setOnClickListener { listener?.onBannerAdClick(loaded) }
            }
            close.setOnClickListener {
                removeAllViews()
                listener?.onBannerAdClose(loaded)
            }
            addView(face, StandIn.fill())
            listener?.onBannerAdLoadSuccess()
            if (isAttachedToWindow) {
                listener?.onBannerAdShow(loaded)
            } else {
                // Shown once the app attaches the view to a window.
                val onAttach = object : OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        removeOnAttachStateChangeListener(this)
                        pendingShow = null
                        if (!destroyed && info === loaded) listener?.onBannerAdShow(loaded)
                    }

                    override fun onViewDetachedFromWindow(v: View) = Unit
                }
                pendingShow = onAttach
                addOnAttachStateChangeListener(onAttach)
            }
        }
    }

    fun destroy() {
        destroyed = true
        pendingShow?.let(::removeOnAttachStateChangeListener)
        pendingShow = null
        listener = null
        removeAllViews()
    }
}

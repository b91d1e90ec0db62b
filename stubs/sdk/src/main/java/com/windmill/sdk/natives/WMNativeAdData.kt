/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): the material of one
 * loaded native ad, which the app draws itself (isExpressAd is false, so there is no SDK-rendered
 * view). The material is a title, a description, a call to action, a logo and one image; no art is
 * fetched: the logo is a bitmap and the image a solid colour the stand-in makes itself. It carries
 * no video and no app download. bindViewForInteraction makes a tap on the app's registered views a
 * click (onADClicked), tells the exposure (onADExposed) once the bound view is on screen, and hears
 * the close view as a dislike, which the load listener is told.
 */
package com.windmill.sdk.natives

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.windmill.sdk.StandIn
import com.windmill.sdk.WindMillError
import com.windmill.sdk.core.api.ad.feed.WMImage
import com.windmill.sdk.models.AdInfo

class WMNativeAdData internal constructor(
    val adInfo: AdInfo?,
    val title: String?,
    val desc: String?,
    val ctaText: String?,
    private val onDislike: () -> Unit,
) {
    /** Told what the user does with the bound views. */
    interface NativeAdInteractionListener {
        fun onADExposed(info: AdInfo?)
        fun onADClicked(info: AdInfo?)
    }

    /** Told how the video of a video ad plays. */
    interface WMNativeADMediaListener {
        fun onVideoLoad()
        fun onVideoError(error: WindMillError)
        fun onVideoStart()
        fun onVideoPause()
        fun onVideoResume()
        fun onVideoCompleted()
    }

    private var interactionListener: NativeAdInteractionListener? = null
    private var mediaListener: WMNativeADMediaListener? = null
    private var exposed = false
    private var playing = false

    val isExpressAd: Boolean get() = false
    val expressAdView: View? get() = null

    /** 0 opens a page, 1 downloads an app (then appInfo is set). */
    val interactionType: Int get() = 0
    val iconUrl: String? get() = null
    val imageList: List<WMImage>? = listOf(WMImage(null, 1280, 720))
    val customizeVideo: CustomizeVideo? get() = null
    val appInfo: AppInfo? get() = null

    /** The network's ad-choice view; the stand-in's network has none, so the app shows adLogo. */
    val adChoice: View? get() = null
    val adLogo: Bitmap? by lazy { Bitmap.createBitmap(48, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) } }

    /** The stand-in's ads carry no video: no player, cover or size. */
    val mediaController: Any? get() = null
    val videoCoverImage: WMImage? get() = null
    val videoWidth: Int get() = 0
    val videoHeight: Int get() = 0

    fun setInteractionListener(listener: NativeAdInteractionListener?) {
        interactionListener = listener
    }

    fun setMediaListener(listener: WMNativeADMediaListener?) {
        mediaListener = listener
    }

    /** The stand-in's video face has no sound, so there is nothing to mute. */
    fun setVideoMute(mute: Boolean) = Unit

    /** Draws each image of imageList into the view at its index as a solid colour. */
    fun bindImageViews(context: Context, views: List<ImageView>, defaultImageRes: Int) {
        views.forEachIndexed { index, view ->
            if (imageList.orEmpty().getOrNull(index) != null) view.setImageDrawable(ColorDrawable(IMAGE_COLOR))
        }
    }

    /** Shows a plain video face in [container] and starts playing it. */
    fun bindMediaView(context: Context, container: ViewGroup) {
        container.removeAllViews()
        container.addView(StandIn.text(context, "视频").apply { setBackgroundColor(Color.BLACK) },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        StandIn.post {
            mediaListener?.onVideoLoad()
            playing = true
            mediaListener?.onVideoStart()
        }
    }

    fun pauseVideo() {
        if (!playing) return
        playing = false
        mediaListener?.onVideoPause()
    }

    fun resumeVideo() {
        if (playing) return
        playing = true
        mediaListener?.onVideoResume()
    }

    /** A download ad's own button; the stand-in has no download ads. */
    fun getAppDownloadButton(context: Context): View? = null

    /**
     * Binds the app's views: a tap on one of [clickViews] or [creativeViews] is a click, [closeView]
     * asks to dislike the ad, and the first frame in which [view] is on screen is the exposure.
     */
    fun bindViewForInteraction(context: Context, view: View, clickViews: List<View>, creativeViews: List<View>, closeView: View?) {
        (clickViews + creativeViews).forEach { it.setOnClickListener { interactionListener?.onADClicked(adInfo) } }
        closeView?.setOnClickListener { onDislike() }
        val observer = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (view.isShown && view.getGlobalVisibleRect(Rect())) {
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                    if (!exposed) {
                        exposed = true
                        interactionListener?.onADExposed(adInfo)
                    }
                }
                return true
            }
        }
        view.viewTreeObserver.addOnPreDrawListener(observer)
        view.postInvalidateOnAnimation()
    }

    class CustomizeVideo(val videoUrl: String?)

    class AppInfo(
        val appName: String?,
        val appPackageName: String?,
        val appVersion: String?,
        val developerName: String?,
        val privacyUrl: String?,
        val permissionInfoUrl: String?,
        val permissionInfo: String?,
        val functionDescUrl: String?,
    )

    private companion object {
        val IMAGE_COLOR = Color.rgb(0x5A, 0x8C, 0xFF)
    }
}

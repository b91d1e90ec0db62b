/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): the material of one
 * loaded native ad. The stand-in's material is text only: a title, a description and a call to
 * action, with no images, video or app download. Each ad also comes rendered by the SDK as
 * expressAdView, a plain view whose taps the load listener hears as clicks.
 */
package com.windmill.sdk.natives

import android.content.Context
import android.view.View
import com.windmill.sdk.StandIn
import com.windmill.sdk.core.api.ad.feed.WMImage
import com.windmill.sdk.models.AdInfo

class WMNativeAdData internal constructor(
    private val context: Context,
    val adInfo: AdInfo?,
    val title: String?,
    val desc: String?,
    val ctaText: String?,
    private val onClick: () -> Unit,
) {
    /** The SDK-rendered view of this ad, made on first use. */
    val expressAdView: View? by lazy {
        val cta = StandIn.text(context, ctaText.orEmpty())
        StandIn.adFace(context, title.orEmpty(), desc.orEmpty(), cta).apply { setOnClickListener { onClick() } }
    }

    /** 0 opens a page, 1 downloads an app (then appInfo is set). */
    val interactionType: Int get() = 0
    val iconUrl: String? get() = null
    val imageList: List<WMImage>? get() = emptyList()
    val customizeVideo: CustomizeVideo? get() = null
    val appInfo: AppInfo? get() = null

    class CustomizeVideo(val videoUrl: String?)

    class AppInfo(val appName: String?, val appPackageName: String?, val developerName: String?)
}

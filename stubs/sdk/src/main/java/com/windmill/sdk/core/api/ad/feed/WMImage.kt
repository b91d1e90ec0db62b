/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): one image of a native
 * ad. The stand-in's images have no address (no art is fetched); an image with a size is valid, and
 * WMNativeAdData.bindImageViews draws it.
 */
package com.windmill.sdk.core.api.ad.feed

class WMImage(val imageUrl: String?, val width: Int = 0, val height: Int = 0) {
    val isValid: Boolean get() = width > 0 && height > 0
}

/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): one image of a native
 * ad.
 */
package com.windmill.sdk.core.api.ad.feed

class WMImage(val imageUrl: String?)

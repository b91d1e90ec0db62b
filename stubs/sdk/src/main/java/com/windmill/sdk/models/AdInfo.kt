/*
 * Stand-in for the Windmill (ToBid) ad SDK (see com.windmill.sdk.WindMillAd): what the SDK tells
 * about one loaded ad. The stand-in fills the placement, load id, ad type, user and its network;
 * the price and mediation fields a real network would report stay empty.
 */
package com.windmill.sdk.models

import com.windmill.sdk.natives.WMNativeAdData

class AdInfo(
    val placementId: String,
    val loadId: String,
    val adType: Int,
    val userId: String?,
    val networkName: String?,
    val networkId: Int = 0,
    val networkPlacementId: String? = null,
    val scene: String? = null,
    val options: String? = null,
) {
    var nativeAdData: WMNativeAdData? = null
        internal set

    val offerId: String? get() = loadId
    val currency: String? get() = null
    val network_adType: Int get() = adType
    val aggreWaterfallId: String? get() = null
    val adSourceIndex: Int get() = 0
    val reward_timing: Int get() = 0
    val isNativeAdSource: Boolean get() = nativeAdData != null
    val thirdMediationBiddingType: Int get() = 0
    val bidType: Int get() = 0
    val groupId: String? get() = null
    val ruleId: String? get() = null
    val abFlag: String? get() = null
    val isHeaderBidding: Boolean get() = false
    val loadPriority: Int get() = 0
    val playPriority: Int get() = 0
    val netWorkOptions: String? get() = null
    val saasChannelInfo: String? get() = null
    val pecpm: String? get() = null
    val thirdMediationName: String? get() = null
    val thirdMediationSlotId: String? get() = null
    val thirdMediationPrice: String? get() = null

    /** The price in fen per mille; the stand-in has none. */
    fun geteCPM(): String? = null
}

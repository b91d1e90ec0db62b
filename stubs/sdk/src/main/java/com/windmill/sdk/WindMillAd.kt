/*
 * Stand-in for the Windmill (ToBid) ad SDK, `com.windmill.sdk`, which no package registry serves.
 * It is a plain replacement written from the app's calls, with only the classes and members the
 * app uses: no network, no real ads. Every ad loads asynchronously on the main thread (a Handler
 * post), then shows a plain view in the container the app gives it (banner, splash) or a plain
 * full-screen dialog over the app's Activity (reward, interstitial), plays for [playMillis] and
 * calls the app's listener in the SDK's order: load, show, reward with a transaction id, close.
 * Placement ids in [refusedPlacementIds] answer every load with a no-fill error, so the app's
 * no-fill path can run.
 */
package com.windmill.sdk

import android.content.Context
import java.util.Collections

class WindMillAd private constructor() {
    /** Told when the SDK's start has finished. */
    interface WindMillAdInitListener {
        fun onInitSuccess()
        fun onInitFailed(code: Int, message: String?)
    }

    /** Told how each ad network behind the SDK started; the stand-in has one network. */
    fun interface NetworkInitListener {
        fun onNetworkInit(networkName: String, success: Boolean)
    }

    @Volatile
    var isInit: Boolean = false
        private set

    @Volatile
    var userId: String? = null
        private set

    var debugEnabled: Boolean = false
        private set
    var personalizedAdvertising: Boolean = false
        private set
    var adult: Boolean = false
        private set

    private var networkInitListener: NetworkInitListener? = null

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    fun setDebugEnable(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun setPersonalizedAdvertisingOn(on: Boolean) {
        personalizedAdvertising = on
    }

    fun setAdult(adult: Boolean) {
        this.adult = adult
    }

    fun setNetworkInitListener(listener: NetworkInitListener?) {
        networkInitListener = listener
    }

    /**
     * Starts the SDK for [appId]; the answer comes on the main thread. A blank app id, or one that
     * differs from the config's, fails.
     */
    fun startWithAppId(context: Context, appId: String, config: WMAdConfig, listener: WindMillAdInitListener?) {
        StandIn.post {
            if (appId.isBlank() || (config.appId != null && config.appId != appId)) {
                networkInitListener?.onNetworkInit(StandIn.NETWORK_NAME, false)
                listener?.onInitFailed(WindMillError.ERROR_INIT, "app id missing or mismatched")
            } else {
                isInit = true
                networkInitListener?.onNetworkInit(StandIn.NETWORK_NAME, true)
                listener?.onInitSuccess()
            }
        }
    }

    companion object {
        private val shared = WindMillAd()

        @JvmStatic
        fun sharedAds(): WindMillAd = shared

        /** Placement ids whose loads the stand-in refuses with a no-fill error. */
        @JvmStatic
        val refusedPlacementIds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

        /** How long a shown ad plays before it rewards (reward) or ends by itself (splash). */
        @JvmStatic
        @Volatile
        var playMillis: Long = 5_000L
    }
}

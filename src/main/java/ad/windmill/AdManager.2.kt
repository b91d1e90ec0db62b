/*
 * Wraps the WindMill SDK for two flows: a rewarded video that loads, plays and grants a reward,
 * and a native feed ad placed into a container view. Each flow builds its SDK objects on the main
 * dispatcher inside a cancellable suspension and returns a single AdResult through a resume-once
 * helper, so late or repeated SDK callbacks cannot resume twice. The rewarded flow shares local
 * flags between its listener callbacks and a timeout job. The feed flow must hold a display lease
 * and a registered release callback before it loads, and it gives both back on failure or when the
 * container is released.
 */
package ad.windmill

import ads.reward.AdCache
import ads.reward.AdContainerView
import ads.reward.AdDisplay
import ads.reward.AdResult
import android.app.Activity
import android.util.Log
import app.api.RewardSession
import app.model.AdSlot
import app.model.Spacing
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.natives.WMNativeAd
import com.windmill.sdk.natives.WMNativeAdData
import com.windmill.sdk.natives.WMNativeAdRequest
import com.windmill.sdk.reward.WMRewardAd
import com.windmill.sdk.reward.WMRewardAdListener
import com.windmill.sdk.reward.WMRewardAdRequest
import com.windmill.sdk.reward.WMRewardInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** WindMill 适配：统一处理激励视频与原生信息流 */
internal open class AdManager(
    private val adCache: AdCache,
    private val display: AdDisplay
) {

    /** 加载 WindMill 激励视频，并把权益会话携带到广告扩展参数中。 */
    suspend fun load(
        adSlot: AdSlot,
        activity: Activity,
        session: RewardSession
    ): AdResult {
        // A missing placement or id ends the call with an error before any SDK object is created;
        // the request below passes adSlot.getPlacementId() and this id as two separate arguments.
        val placementId = adSlot.placement?.id
            ?: return AdResult.ErrorResult("placementId 不能为空")
        // Every track call below is null-safe, so events are simply skipped when no logger could
        // be built.
        val eventLogger = adSlot.placement?.let { RewardAdEventLogger(it.session) }

        // The suspension ends only when finish is called or the caller cancels; the listener and
        // timeout below hold the only references to finish.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<AdResult> { cont ->
                val expectAdRequest = WMRewardAdRequest(
                    adSlot.getPlacementId(),
                    placementId,
                    hashMapOf(
                        "reward_session_id" to session.id,
                        "reward_session_token" to session.token
                    )
                )
                // The session id and token travel to the SDK in the request's extra map, not
                // through the listener.
                val ad = WMRewardAd(activity, expectAdRequest)
                // 只恢复一次协程
                val finish = resumeOnce(cont)
                // These locals are shared by all listener callbacks and the timeout job: played
                // stops the timeout, rewarded and cachedTransactionId feed the close path, and
                // rewardGranted keeps a grant from repeating once a grant call has returned.
                var played = false
                var completedBeforeReward = false
                var rewarded = false
                var rewardGranted = false
                var cachedTransactionId: String? = null

                // The job is launched in the withContext scope, so withContext waits for it; the
                // normal finishing paths cancel it so the result is not held back until the delay
                // ends.
                val timeoutJob = launch {
                    delay(Spacing.REWARD_AD_TIMEOUT_MILLIS)
                    // The timeout only applies before playback starts; once it fires it destroys
                    // the ad, and finish ignores it if a result was already delivered.
                    if (!played) {
                        ad.destroy()
                        eventLogger?.track("timeout")
                        finish(AdResult.ErrorResult("广告加载超时，请稍后再试"))
                    }
                }

                ad.setRewardAdListener(object : WMRewardAdListener {
                    override fun onVideoAdClicked(p0: AdInfo?) {
                        eventLogger?.track(name = "clicked", adInfo = p0)
                    }

                    override fun onVideoAdClosed(p0: AdInfo?) {
                        try {
                            eventLogger?.track("closed", adInfo = p0)
                            timeoutJob.cancel()
                            // Closing decides the outcome: a rewarded view grants the reward here
                            // if the reward callback did not manage to, and returns the session
                            // id; a close without reward returns EmptyResult.
                            finish(
                                if (rewarded) {
                                    if (!rewardGranted) adCache.grantReward(session, play = true, transId = cachedTransactionId)
                                    AdResult.SuccessResult(session.id)
                                } else {
                                    AdResult.EmptyResult
                                }
                            )
                        } catch (throwable: Throwable) {
                            reportCallbackFailure("激励视频关闭", throwable)
                            finish(AdResult.ErrorResult("广告加载失败，请稍后再试"))
                        }
                    }

                    override fun onVideoAdLoadError(p0: WindMillError?, p1: String?) {
                        try {
                            eventLogger?.track(
                                name = ErrorMapper.eventName(p0),
                                windMillError = p0,
                                extra = JSONObject().put("callback_placement_id", p1)
                            )
                            timeoutJob.cancel()
                            // The WindMill error is turned into both the logged event name and the
                            // user-facing message by ErrorMapper.
                            finish(AdResult.ErrorResult(ErrorMapper.message(p0)))
                        } catch (throwable: Throwable) {
                            reportCallbackFailure("激励视频加载失败", throwable)
                            finish(AdResult.ErrorResult("广告加载失败，请稍后再试"))
                        }
                    }

                    override fun onVideoAdLoadSuccess(p0: String?) {
                        try {
                            // After a timeout or cancellation the continuation is no longer
                            // active, so a late load success must not start playback.
                            if (!cont.isActive) return
                            eventLogger?.track(
                                name = "loaded",
                                extra = JSONObject().put("callback_placement_id", p0)
                            )
                            // A load success with no ready ad is treated as no fill rather than as
                            // a load error.
                            if (!ad.isReady()) {
                                timeoutJob.cancel()
                                eventLogger?.track("no_fill")
                                finish(AdResult.ErrorResult("暂时没有可播放的广告，请稍后再试"))
                                return
                            }
                            // The result does not come from here; it arrives later through the
                            // play-start, play-error and close callbacks.
                            ad.showAd(activity, HashMap())
                        } catch (throwable: Throwable) {
                            reportCallbackFailure("激励视频加载成功", throwable)
                            finish(AdResult.ErrorResult("广告加载失败，请稍后再试"))
                        }
                    }

                    override fun onVideoAdPlayEnd(p0: AdInfo?) {
                        eventLogger?.track("completed", adInfo = p0)
                        completedBeforeReward = true
                    }

                    override fun onVideoAdPlayError(p0: WindMillError?, p1: String?) {
                        try {
                            eventLogger?.track(
                                name = "show_failed",
                                windMillError = p0,
                                extra = JSONObject().put("callback_placement_id", p1)
                            )
                            timeoutJob.cancel()
                            finish(AdResult.ErrorResult(ErrorMapper.message(p0)))
                        } catch (throwable: Throwable) {
                            reportCallbackFailure("激励视频播放失败", throwable)
                            finish(AdResult.ErrorResult("广告加载失败，请稍后再试"))
                        }
                    }

                    override fun onVideoAdPlayStart(p0: AdInfo?) {
                        try {
                            adCache.markShown(session)
                            eventLogger?.track(
                                name = "shown",
                                adInfo = p0,
                                extra = JSONObject().put("reward_session_id", session.id)
                            )
                            // Playback start cancels the timeout so a long video is not cut off by
                            // the load deadline.
                            played = true
                            timeoutJob.cancel()
                        } catch (throwable: Throwable) {
                            reportCallbackFailure("激励视频开播", throwable)
                            finish(AdResult.ErrorResult("广告加载失败，请稍后再试"))
                        }
                    }

                    override fun onVideoRewarded(p0: AdInfo?, p1: WMRewardInfo?) {
                        try {
                            eventLogger?.track(name = "rewarded", adInfo = p0, reward = p1)
                            // The flag follows the latest reward callback and is false when the
                            // reward info is null; a blank transaction id is stored as null.
                            rewarded = p1?.isReward == true
                            cachedTransactionId =
                                p1?.trans_id?.takeIf { it.isNotBlank() }
                            // Granting right away keeps the reward even if no close callback
                            // arrives; setting the flag afterwards stops the close path from
                            // granting a second time.
                            if (rewarded && !rewardGranted) {
                                adCache.grantReward(session, play = true, transId = cachedTransactionId)
                                rewardGranted = true
                            }
                        } catch (throwable: Throwable) {
                            reportCallbackFailure("激励视频发奖", throwable)
                            finish(AdResult.ErrorResult("广告加载失败，请稍后再试"))
                        }
                    }
                })

                // Cancellation stops the timer and destroys the ad, so no SDK callback can show an
                // ad for a caller that has gone away.
                cont.invokeOnCancellation {
                    eventLogger?.track("cancelled")
                    timeoutJob.cancel()
                    ad.destroy()
                }
                // Loading starts only after the listener and cancellation handler are in place, so
                // no early callback is missed.
                ad.loadAd()
            }
        }
    }

    /** 加载原生广告，并处理展示占用和生命周期清理。 */
    suspend fun feed(
        adSlot: AdSlot,
        adInput: AdInput,
        sizeDp: AdSize,
        placementId: String,
        orientationDp: Int
    ): AdResult {
        // Only the Feed size is handled here; any other size, or a missing activity, returns
        // EmptyResult without loading.
        if (sizeDp !is AdSize.Feed) return AdResult.EmptyResult
        val group = adInput.container
        val activity = adInput.activity ?: return AdResult.EmptyResult
        val eventLogger = adSlot.placement?.let { RewardAdEventLogger(it.session) }

        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<AdResult> { cont ->
                val finish = resumeOnce(cont)
                // The container must be an AdContainerView that has not been released, otherwise
                // the call ends with an error.
                val container = group as? AdContainerView
                if (container != null && !container.released) {
                    // The SDK gets the width in dp, i.e. pixels divided by density: 1080 px at
                    // density 3.0 gives 360 dp; a view that is not laid out yet gives 0 and fails.
                    val widthDp = container.width / container.resources.displayMetrics.density
                    if (widthDp <= 0f) {
                        finish(AdResult.ErrorResult("原生广告可用宽度不足"))
                    } else {
                        val ad = WMNativeAd(
                            activity,
                            WMNativeAdRequest(adSlot.getPlacementId(), placementId, hashMapOf("ad_key_width" to widthDp))
                        )
                        // Kept so the release callback can destroy the loaded data as well as the
                        // ad.
                        var adData: WMNativeAdData? = null
                        // 失败时先清空容器再回调结果
                        val fail: (AdResult) -> Unit = { result ->
                            container.removeAllViews()
                            finish(result)
                        }
                        // 同一时间只允许一条原生广告占用展示位
                        val lease = display.tryAcquire { container.removeAllViews() }
                        // With no lease the ad is destroyed before the failure so it never loads.
                        if (lease == null) {
                            ad.destroy()
                            fail(AdResult.ErrorResult("已有广告正在展示，请稍后再试"))
                        } else if (!container.registerReleaseCallback {
                                adData?.destroy()
                                ad.destroy()
                                lease.close()
                                finish(AdResult.EmptyResult)
                            }) {
                            lease.close()
                            ad.destroy()
                            fail(AdResult.ErrorResult("广告暂不可用，请稍后再试"))
                        } else {
                            ad.setNativeAdLoadListener(object : WMNativeAd.NativeAdLoadListener {
                                override fun onError(p0: WindMillError?, p1: String?) {
                                    eventLogger?.track(
                                        name = ErrorMapper.eventName(p0),
                                        windMillError = p0,
                                        extra = JSONObject().put("callback_placement_id", p1)
                                    )
                                    // fail clears the container first, so nothing from this
                                    // attempt stays on screen.
                                    fail(AdResult.ErrorResult(ErrorMapper.message(p0)))
                                }

                                override fun onFeedAdLoad(p0: String?) {
                                    if (!cont.isActive) return
                                    // Only the first loaded item is used; a missing item or
                                    // express view counts as no fill.
                                    val data = ad.nativeADDataList?.firstOrNull()
                                    val adView = data?.expressAdView
                                    if (adView == null) {
                                        eventLogger?.track("no_fill")
                                        fail(AdResult.ErrorResult("广告暂不可用，请稍后再试"))
                                        return
                                    }
                                    adData = data
                                    // On success the lease stays held; it is only returned through
                                    // the container's release callback.
                                    group.addView(adView)
                                    eventLogger?.track(
                                        name = "loaded",
                                        extra = JSONObject().put("callback_placement_id", p0)
                                    )
                                    finish(AdResult.SuccessResult())
                                }
                            })
                            // Cancellation only clears the views; destroying the ad and closing
                            // the lease are left to the release callback.
                            cont.invokeOnCancellation {
                                eventLogger?.track("cancelled")
                                container.removeAllViews()
                            }
                            // Loading starts only after the lease and release callback are in
                            // place.
                            ad.loadAd(1)
                        }
                    }
                } else {
                    finish(AdResult.ErrorResult("广告暂不可用，请稍后再试"))
                }
            }
        }
    }

    /**
     * Logs the failing stage with its throwable; each caller then resumes with a generic error so
     * a throwing callback never leaves the suspension hanging.
     */
    private inline fun reportCallbackFailure(stage: String, throwable: Throwable) {
        Log.e("ad-sdk", "$stage 回调抛出异常，本次广告按失败处理", throwable)
    }

}

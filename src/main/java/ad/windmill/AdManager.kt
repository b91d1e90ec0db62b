/*
 * Loads WindMill SDK banner and interstitial ads and turns the SDK's listener callbacks into
 * AdResult values passed to a callback, logging each event on an AdEventTracker. For banners,
 * BannerLoader.loadBanner suspends while it takes the manager's show lock, starts a timeout
 * coroutine and attaches BannerAdListener. The loader, the timeout job and the listener share Ref
 * holders: the loaded flag, the last load id and the current tracker. The interstitial listener,
 * cancel handler and waitForInterstitialTimeout share a loaded flag and a timeout job in the same
 * way. An ad that shows first sets the flag, and a timeout that fires first reports an error.
 */
package ad.windmill

import ads.reward.AdContainerView
import ads.reward.AdDisplayLock.BannerAdHandle
import ads.reward.AdResult
import app.model.AdSlot
import app.model.Spacing
import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import com.windmill.sdk.WindMillError
import com.windmill.sdk.banner.WMBannerAdRequest
import com.windmill.sdk.banner.WMBannerView
import com.windmill.sdk.interstitial.WMInterstitialAd
import com.windmill.sdk.interstitial.WMInterstitialAdListener
import com.windmill.sdk.models.AdInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Cleanup run when a banner's container is released. It holds everything it must tear down, so the
 * listener and loader need not reach it again.
 */
private class BannerCloseAction(
    private val job: kotlinx.coroutines.Job,
    private val container: ViewGroup,
    private val banner: WMBannerView,
    private val adHandle: BannerAdHandle,
    private val callback: (AdResult) -> Unit
) : () -> Unit {
    /**
     * The timeout job is cancelled first so that it cannot report a timeout after the ad is
     * closed. Closing adHandle gives back the show lock taken in loadBanner, and the closed result
     * comes last, after the views and the SDK banner are gone.
     */
    override fun invoke() {
        job.cancel()
        container.removeAllViews()
        banner.destroy()
        adHandle.close()
        callback(AdResult.AdClosed)
    }
}

/**
 * Forwards banner SDK events to the tracker and the result callback. The Ref holders are shared
 * with loadBanner's timeout coroutine, so setting loaded here stops a pending timeout from
 * reporting failure.
 */
private class BannerAdListener(
    private val callback: (AdResult) -> Unit,
    private val container: AdContainerView,
    private val tracker: AdEventTracker?,
    private val banner: WMBannerView,
    private val job: kotlinx.coroutines.Job,
    private val group: ViewGroup,
    private val loaded: Ref.BooleanRef,
    private val loadIdRef: Ref.ObjectRef<String?>,
    private val trackerRef: Ref.ObjectRef<AdEventTracker?>,
    private val manager: AdManager,
    private val slot: AdSlot,
    private val userId: String
) : WMBannerView.WMBannerAdListener {
    override fun onAdClicked(info: AdInfo?) {
        if (tracker != null) {
            tracker.track("clicked", info)
        }
    }

    /**
     * Closing is handled only by releasing the container. Any AdClosed result comes from whatever
     * the container runs on release.
     */
    override fun onAdClosed(info: AdInfo?) {
        container.release()
    }

    /**
     * The timeout job is cancelled before the error is reported, so that a timeout cannot send a
     * second result afterwards.
     */
    override fun onAdLoadError(error: WindMillError?, id: String?) {
        if (tracker != null) {
            tracker.track(ErrorMapper.eventName(error), error = error, extra = JSONObject().put("callback_placement_id", id))
        }
        job.cancel()
        callback(AdResult.ErrorResult(ErrorMapper.userMessage(error)))
        container.release()
    }

    /**
     * A load can finish after the container was released by a timeout, a cancellation or a close,
     * so the banner is attached only while the container is still live.
     */
    override fun onAdLoadSuccess(id: String?) {
        if (container.released) return
        if (tracker != null) {
            tracker.track("loaded", extra = JSONObject().put("callback_placement_id", id))
        }
        group.removeAllViews()
        group.addView(banner)
    }

    /**
     * loaded is set only here, through recordShown. An ad that loads but never shows still counts
     * as a timeout.
     */
    override fun onAdShown(info: AdInfo?) {
        if (container.released) return
        BannerLoader.handleShown(loaded, loadIdRef, trackerRef, manager, slot, userId, info)
    }

    override fun onAdAutoRefreshed(info: AdInfo?) {
        BannerLoader.handleRefreshLoaded(loadIdRef, trackerRef, manager, slot, userId, info)
    }

    /**
     * trackerRef.element is used here, not the first tracker, so refresh failures go to the
     * tracker of the current refresh cycle.
     */
    override fun onAdAutoRefreshFail(error: WindMillError?, id: String?) {
        val current = trackerRef.element
        if (current != null) {
            current.track(ErrorMapper.eventName(error), error = error, extra = JSONObject().put("callback_placement_id", id))
        }
    }
}

/**
 * Forwards interstitial SDK events to the tracker and the result callback. Each callback that can
 * end the flow is wrapped in try/catch, and any exception becomes an error result instead of
 * escaping into the SDK.
 */
private class InterstitialListener(
    private val callback: (AdResult) -> Unit,
    private val continuation: CancellableContinuation<*>,
    private val tracker: AdEventTracker?,
    private val ad: WMInterstitialAd,
    private val job: kotlinx.coroutines.Job,
    private val activity: Activity,
    private val loaded: Ref.BooleanRef
) : WMInterstitialAdListener {
    override fun onInterstitialAdClicked(info: AdInfo?) {
        if (tracker != null) {
            tracker.track("clicked", info)
        }
    }

    override fun onInterstitialAdClosed(info: AdInfo?) {
        try {
            if (tracker != null) {
                tracker.track("closed", info)
            }
            job.cancel()
            callback(AdResult.AdClosed)
        } catch (e: Throwable) {
            Log.e("ad-sdk", "\u63d2\u5c4f\u5173\u95ed" + " \u56de\u8c03\u629b\u51fa\u5f02\u5e38\uff0c\u672c\u6b21\u5e7f\u544a\u6309\u5931\u8d25\u5904\u7406", e)
            callback(AdResult.ErrorResult("\u5e7f\u544a\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"))
        }
    }

    override fun onInterstitialAdLoadError(error: WindMillError?, id: String?) {
        try {
            if (tracker != null) {
                tracker.track(ErrorMapper.eventName(error), error = error, extra = JSONObject().put("callback_placement_id", id))
            }
            job.cancel()
            callback(AdResult.ErrorResult(ErrorMapper.userMessage(error)))
        } catch (e: Throwable) {
            Log.e("ad-sdk", "\u63d2\u5c4f\u52a0\u8f7d\u5931\u8d25" + " \u56de\u8c03\u629b\u51fa\u5f02\u5e38\uff0c\u672c\u6b21\u5e7f\u544a\u6309\u5931\u8d25\u5904\u7406", e)
            callback(AdResult.ErrorResult("\u5e7f\u544a\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"))
        }
    }

    /**
     * Showing starts only from this callback, once the ad has loaded and is ready. Playback start,
     * end or failure then arrive through the other methods.
     */
    override fun onInterstitialAdLoadSuccess(id: String?) {
        try {
            // If the coroutine was cancelled or already resumed, the ad is not shown.
            if (!continuation.isActive) return
            if (tracker != null) {
                tracker.track("loaded", extra = JSONObject().put("callback_placement_id", id))
            }
            // A load success with an ad that is not ready is treated as no fill. The timeout job
            // is cancelled and an error is reported instead of a show attempt.
            if (!ad.isReady) {
                job.cancel()
                if (tracker != null) {
                    tracker.track("no_fill")
                }
                callback(AdResult.ErrorResult("暂时没有可播放的广告，请稍后再试"))
                return
            }
            ad.showAd(activity, HashMap())
        } catch (e: Throwable) {
            Log.e("ad-sdk", "\u63d2\u5c4f\u52a0\u8f7d\u6210\u529f" + " \u56de\u8c03\u629b\u51fa\u5f02\u5e38\uff0c\u672c\u6b21\u5e7f\u544a\u6309\u5931\u8d25\u5904\u7406", e)
            callback(AdResult.ErrorResult("\u5e7f\u544a\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"))
        }
    }

    override fun onInterstitialAdPlayEnd(info: AdInfo?) {
        if (tracker != null) {
            tracker.track("completed", info)
        }
    }

    override fun onInterstitialAdPlayError(error: WindMillError?, id: String?) {
        try {
            if (tracker != null) {
                tracker.track("show_failed", error = error, extra = JSONObject().put("callback_placement_id", id))
            }
            job.cancel()
            callback(AdResult.ErrorResult(ErrorMapper.userMessage(error)))
        } catch (e: Throwable) {
            Log.e("ad-sdk", "\u63d2\u5c4f\u5c55\u793a\u5931\u8d25" + " \u56de\u8c03\u629b\u51fa\u5f02\u5e38\uff0c\u672c\u6b21\u5e7f\u544a\u6309\u5931\u8d25\u5904\u7406", e)
            callback(AdResult.ErrorResult("\u5e7f\u544a\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"))
        }
    }

    /**
     * Setting loaded and cancelling the job together stops both timeout paths: the job itself, and
     * waitForInterstitialTimeout's check of the flag. No result is sent here; the flow ends in the
     * closed or play-error callback.
     */
    override fun onInterstitialAdPlayStart(info: AdInfo?) {
        try {
            if (tracker != null) {
                tracker.track("shown", info)
            }
            loaded.element = true
            job.cancel()
        } catch (e: Throwable) {
            Log.e("ad-sdk", "\u63d2\u5c4f\u5c55\u793a" + " \u56de\u8c03\u629b\u51fa\u5f02\u5e38\uff0c\u672c\u6b21\u5e7f\u544a\u6309\u5931\u8d25\u5904\u7406", e)
            callback(AdResult.ErrorResult("\u5e7f\u544a\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"))
        }
    }
}

/**
 * Runs when the waiting coroutine is cancelled. It tracks the cancellation, stops the timeout and
 * destroys the ad.
 */
private class InterstitialCancelListener(
    private val tracker: AdEventTracker?,
    private val job: kotlinx.coroutines.Job,
    private val ad: WMInterstitialAd
) : (Throwable?) -> Unit {
    override fun invoke(th: Throwable?) {
        if (tracker != null) {
            tracker.track("cancelled")
        }
        job.cancel()
        ad.destroy()
    }
}

internal object BannerLoader {
    // A load id that differs from the last one means the SDK refreshed the banner, so a new tracker is started.
    fun recordRefreshLoaded(
        loadIdRef: Ref.ObjectRef<String?>,
        trackerRef: Ref.ObjectRef<AdEventTracker?>,
        manager: AdManager,
        slot: AdSlot,
        userId: String,
        info: AdInfo?
    ) {
        // For example, with a stored id "a" and an incoming id "b", a new tracker is made (it
        // records refresh_observed itself) and then "loaded" is tracked on it. With "b" again, no
        // tracker is made, and refresh_observed and loaded are both tracked on the existing one. A
        // null id always starts a new tracker.
        val loadId: String? = info?.loadId
        val startedNew = loadId == null || loadId != loadIdRef.element
        if (startedNew) {
            trackerRef.element = createRefreshTracker(manager, slot, userId, info)
        }
        loadIdRef.element = loadId
        val refreshTracker = trackerRef.element
        // Skipped when a tracker was just created, because createRefreshTracker already tracked
        // refresh_observed on it.
        if (refreshTracker != null && !startedNew) {
            refreshTracker.track("refresh_observed", info)
        }
        val loadedTracker = trackerRef.element
        if (loadedTracker != null) {
            loadedTracker.track("loaded", info)
        }
    }

    /**
     * Tracks a banner show on the current tracker. The first show also marks the banner loaded,
     * which stops loadBanner's timeout from reporting failure.
     */
    fun recordShown(
        loaded: Ref.BooleanRef,
        loadIdRef: Ref.ObjectRef<String?>,
        trackerRef: Ref.ObjectRef<AdEventTracker?>,
        manager: AdManager,
        slot: AdSlot,
        userId: String,
        info: AdInfo?
    ) {
        val loadId: String? = info?.loadId
        // On the first show loaded is still false, so the tracker passed to loadBanner is kept
        // even if the id differs. Later shows with a new non-null id get a fresh refresh tracker.
        // A later null id only overwrites the stored id.
        if (loaded.element && loadId != null && loadId != loadIdRef.element) {
            trackerRef.element = createRefreshTracker(manager, slot, userId, info)
        }
        loadIdRef.element = loadId
        val shownTracker = trackerRef.element
        if (shownTracker != null) {
            shownTracker.track("shown", info)
        }
        loaded.element = true
    }

    /**
     * Starts a separate tracking session for an SDK-driven refresh, stamped with the current time.
     * It can return null, and the callers then track nothing.
     */
    fun createRefreshTracker(manager: AdManager, slot: AdSlot, userId: String, info: AdInfo?): AdEventTracker? {
        val adEventTracker =
            manager.execution.startTracking(slot, System.currentTimeMillis(), "banner_refresh", userId, "sdk_refresh_callback")
        if (adEventTracker != null) {
            adEventTracker.track("refresh_observed", info)
        }
        return adEventTracker
    }

    suspend fun loadBanner(
        scope: CoroutineScope,
        activity: Activity,
        group: ViewGroup,
        manager: AdManager,
        tracker: AdEventTracker?,
        slot: AdSlot,
        userId: String
    ): AdResult {
        // The early exits below report an error before any timeout job or listener exists, so
        // there is nothing to cancel on those paths.
        return suspendCancellableCoroutine { continuation ->
            val callback = resumeOnceCallback(continuation)
            val banner = WMBannerView(activity)
            val container = group as? AdContainerView
            if (container == null || container.released) {
                callback(AdResult.ErrorResult("广告暂不可用，请稍后再试"))
                return@suspendCancellableCoroutine
            }
            // The lambda switches the container between View.VISIBLE (0) and View.INVISIBLE (4). A
            // null handle means the lock is held, so this load fails without touching the
            // container.
            val adHandle =
                manager.showLock
                    .tryAcquire { isVisible -> container.setVisibility(if (isVisible) 0 else 4) }
            if (adHandle == null) {
                callback(AdResult.ErrorResult("已有广告正在展示，请稍后再试"))
                return@suspendCancellableCoroutine
            }
            // These holders let the timeout coroutine, the listener and the refresh helpers read
            // and replace the same values after this block returns.
            val loaded = Ref.BooleanRef()
            val trackerRef = Ref.ObjectRef<AdEventTracker?>()
            trackerRef.element = tracker
            val loadIdRef = Ref.ObjectRef<String?>()
            // Races the SDK callbacks. If nothing has been shown after the timeout, it reports
            // failure and releases the container.
            val job = scope.launch {
                delay(Spacing.loadTimeoutMillis)
                if (!loaded.element) {
                    if (tracker != null) {
                        tracker.track("timeout")
                    }
                    callback(AdResult.ErrorResult("广告加载超时，请稍后再试"))
                    container.release()
                }
            }
            // When the container will not accept the close action, the job, the lock handle and
            // the error result are dealt with here, because no release will do it.
            if (!container.registerRelease(BannerCloseAction(job, group, banner, adHandle, callback))) {
                job.cancel()
                adHandle.close()
                callback(AdResult.ErrorResult("广告暂不可用，请稍后再试"))
                return@suspendCancellableCoroutine
            }
            banner.setBannerAdListener(
                BannerAdListener(callback, container, tracker, banner, job, group, loaded, loadIdRef, trackerRef, manager, slot, userId)
            )
            // Cancelling the caller's coroutine goes through the container release, so teardown
            // follows the same path as a close.
            continuation.invokeOnCancellation {
                if (tracker != null) {
                    tracker.track("cancelled")
                }
                container.release()
            }
            // The SDK gets the width in dp. For example, a 1080 px container at density 3.0 gives
            // 360f. A width of zero, before layout for instance, fails the load.
            val density = container.resources.displayMetrics.density
            val width = container.width.toFloat() / density
            if (width <= 0f) {
                callback(AdResult.ErrorResult("横幅可用宽度不足"))
                container.release()
                return@suspendCancellableCoroutine
            }
            banner.loadAd(
                WMBannerAdRequest(
                    slot.placementId,
                    userId,
                    hashMapOf<String, Any>("ad_key_width" to width, "ad_key_height" to Spacing.bannerHeight)
                )
            )
        }
    }

    /**
     * Thin entry point used by BannerAdListener for auto-refresh callbacks. It delegates to
     * recordRefreshLoaded.
     */
    fun handleRefreshLoaded(
        loadIdRef: Ref.ObjectRef<String?>,
        trackerRef: Ref.ObjectRef<AdEventTracker?>,
        manager: AdManager,
        slot: AdSlot,
        userId: String,
        info: AdInfo?
    ) {
        recordRefreshLoaded(loadIdRef, trackerRef, manager, slot, userId, info)
    }

    fun handleShown(
        loaded: Ref.BooleanRef,
        loadIdRef: Ref.ObjectRef<String?>,
        trackerRef: Ref.ObjectRef<AdEventTracker?>,
        manager: AdManager,
        slot: AdSlot,
        userId: String,
        info: AdInfo?
    ) {
        recordShown(loaded, loadIdRef, trackerRef, manager, slot, userId, info)
    }

    fun trackRefresh(manager: AdManager, slot: AdSlot, userId: String, info: AdInfo?): AdEventTracker? {
        return createRefreshTracker(manager, slot, userId, info)
    }
}

/**
 * Timeout for the interstitial flow. It checks the loaded flag only once, after the delay, so a
 * show that starts even slightly late still wins. If no show has started, it destroys the ad,
 * tracks the timeout and reports an error.
 */
suspend fun waitForInterstitialTimeout(
    loaded: Ref.BooleanRef,
    ad: WMInterstitialAd,
    tracker: AdEventTracker?,
    callback: (AdResult) -> Unit
) {
    delay(Spacing.loadTimeoutMillis)
    if (loaded.element) return
    ad.destroy()
    if (tracker != null) {
        tracker.track("timeout")
    }
    callback(AdResult.ErrorResult("广告加载超时，请稍后再试"))
}

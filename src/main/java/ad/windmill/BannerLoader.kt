/*
 * Loads one banner through the WindMill SDK and suspends until the first outcome arrives: shown,
 * load error, no fill, close, a throwing request or a throwing callback. load opens a display
 * handle from the manager's cache and schedules a job on it. It then wraps the container in an
 * AdContainerView whose close action tears everything down, and registers BannerAdListener before
 * requesting the ad. The listener and close action share one onResult callback. After the caller
 * has a result, the listener keeps logging clicks, closes and auto refreshes, but only until the
 * container is released.
 */
package ad.windmill

import ads.reward.AdCache
import ads.reward.AdContainerView
import ads.reward.AdResult
import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.model.AdSlot
import com.windmill.sdk.WindMillError
import com.windmill.sdk.banner.WMBannerAdListener
import com.windmill.sdk.banner.WMBannerAdRequest
import com.windmill.sdk.banner.WMBannerView
import com.windmill.sdk.models.AdInfo
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * The two Ref holders start empty and are shared with the listener. autoRefreshRef caches the
 * logger for auto-refresh events, and loggerRef caches the one for shown, click and close events;
 * each is filled lazily by the companion logger helper.
 */
internal class BannerLoader(
    private val activity: Activity,
    private val container: ViewGroup,
    private val manager: AdManager,
    private val logger: AdEventLogger?,
    private val slot: AdSlot,
    private val placementId: String,
    private val autoRefreshRef: Ref.ObjectRef<AdEventLogger?> = Ref.ObjectRef(),
    private val loggerRef: Ref.ObjectRef<AdEventLogger?> = Ref.ObjectRef()
) {

    /**
     * onResult checks isActive, so a second outcome is dropped instead of resuming twice. Examples
     * are onAdShown after the close action already reported an error, or any result after
     * cancellation.
     */
    suspend fun load(): AdResult = suspendCancellableCoroutine { continuation ->

        val onResult = { result: AdResult ->
            if (continuation.isActive) {
                continuation.resume(result)
            }
        }

        // Opened first because both the scheduled job and the close action depend on it. In this
        // file only BannerCloseAction calls handle.close().
        val handle = manager.display.open(activity)

        val bannerView = WMBannerView(activity)

        // This job is cancelled on shown, load error, no fill, close and a throwing request.
        val job = handle.schedule()

        val adContainer = AdContainerView(
            activity = activity,
            container = container,
            logger = logger,
            onCloseAction = BannerCloseAction(job, container, bannerView, handle, onResult)
        )

        // A fresh BooleanRef per load records whether "shown" was logged, so repeated onAdShown
        // calls log it once.
        val listener = BannerAdListener(
            onResult,
            adContainer,
            logger,
            bannerView,
            job,
            container,
            Ref.BooleanRef(),
            autoRefreshRef,
            loggerRef,
            manager,
            slot,
            placementId
        )

        // Cancellation releases only the container. Afterwards the listener callbacks see
        // adContainer.released and return early, except the load error callback.
        continuation.invokeOnCancellation {
            adContainer.release()
        }

        try {
            val request = WMBannerAdRequest(placementId, "", null)
            // The listener is set before loadAd, so every callback for this request reaches it.
            bannerView.setAdListener(listener)
            bannerView.loadAd(request)
        } catch (throwable: Throwable) {
            // When request setup throws, the job, banner and container are torn down and the
            // throwable is rethrown to the caller of load.
            job.cancel()
            bannerView.destroy()
            adContainer.release()
            continuation.resumeWithException(throwable)
        }
    }

    /**
     * Close-path teardown: cancels the job, detaches and destroys the banner, closes the cache
     * handle, then reports an unavailable error. If a result was already delivered, onResult drops
     * this one.
     */
    private inner class BannerCloseAction(
        private val job: Job,
        private val container: ViewGroup,
        private val bannerView: WMBannerView,
        private val handle: AdCache.AdHandle,
        private val onResult: (AdResult) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            job.cancel()
            container.removeView(bannerView)
            bannerView.destroy()
            handle.close()
            onResult(AdResult.ErrorResult("广告暂不可用，请稍后再试"))
        }
    }

    /**
     * Load, error and shown callbacks run inside runCallbackSafely. Click, close and refresh
     * callbacks only check released.
     */
    private inner class BannerAdListener(
        private val onResult: (AdResult) -> Unit,
        val adContainer: AdContainerView,
        private val logger: AdEventLogger?,
        private val bannerView: WMBannerView,
        private val job: Job,
        private val container: ViewGroup,
        private val isShown: Ref.BooleanRef,
        private val autoRefreshLogger: Ref.ObjectRef<AdEventLogger?>,
        private val loggerRef: Ref.ObjectRef<AdEventLogger?>,
        private val manager: AdManager,
        private val slot: AdSlot,
        private val placementId: String,
    ) : WMBannerAdListener {

        override fun onAdLoadSuccess(callbackPlacementId: String) {
            runCallbackSafely("横幅加载成功") {
                // A late success after release, whether from cancellation, an error or no fill, is
                // ignored.
                if (adContainer.released) return@runCallbackSafely
                logger?.log("loaded", extra = JSONObject().put("callback_placement_id", callbackPlacementId))
                // A success whose banner is not ready counts as no fill. The request ends with an
                // error and the container is released.
                if (!bannerView.isReady) {
                    job.cancel()
                    logger?.log("no_fill")
                    onResult(AdResult.ErrorResult("暂时没有可播放的广告，请稍后再试"))
                    adContainer.release()
                    return@runCallbackSafely
                }
                // A banner that checkViewFits rejects is never attached, and this callback
                // delivers no result.
                if (!adContainer.checkViewFits(bannerView)) {
                    logger?.log("size_rejected")
                    return@runCallbackSafely
                }
                (bannerView.parent as? ViewGroup)?.removeView(bannerView)
                container.removeAllViews()
                container.addView(bannerView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL
                ))
            }
        }

        override fun onAdLoadError(error: WindMillError, callbackPlacementId: String) {
            runCallbackSafely("横幅加载失败") {
                // Errors are mapped twice: once to a log message with the callback's placement id,
                // and once to a user-facing message for the result.
                logger?.log(ErrorMapper.toLogMessage(error), error = error, extra = JSONObject().put("callback_placement_id", callbackPlacementId))
                job.cancel()
                onResult(AdResult.ErrorResult(ErrorMapper.toUserMessage(error)))
                adContainer.release()
            }
        }

        override fun onAdShown(info: AdInfo) {
            runCallbackSafely("横幅展示") {
                // The impression counts only while the container is live, visible and still fits
                // the banner. Otherwise it is ignored and no result is sent.
                if (adContainer.released || adContainer.visibility != View.VISIBLE || !adContainer.checkViewFits(bannerView)) return@runCallbackSafely
                BannerLoader.recordShown(isShown, autoRefreshLogger, loggerRef, manager, slot, placementId, info)
                isShown.element = true
                job.cancel()
                onResult(AdResult.Shown)
            }
        }

        override fun onAdClicked(info: AdInfo) {
            // Clicks and closes use loggerRef directly, so they are logged only after recordShown
            // has created that logger.
            if (adContainer.released) return
            loggerRef.element?.log("clicked", info)
        }

        override fun onAdClosed(info: AdInfo) {
            if (adContainer.released) return
            loggerRef.element?.log("closed", info)
            adContainer.dismiss()
        }

        override fun onAdAutoRefreshed(info: AdInfo) {
            if (!adContainer.released) BannerLoader.recordRefresh(autoRefreshLogger, loggerRef, manager, slot, placementId, info)
        }

        override fun onAdAutoRefreshFail(error: WindMillError, callbackPlacementId: String) {
            if (adContainer.released) return
            // ref is null here, so nothing is cached and each refresh failure asks the flow for a
            // logger again.
            BannerLoader.logger(manager, slot, placementId, null)?.log(ErrorMapper.toLogMessage(error), error = error)
        }

        /**
         * Callback exceptions are logged and turned into a generic failure result, so they never
         * propagate back into the SDK.
         */
        private fun runCallbackSafely(name: String, block: () -> Unit) {
            try {
                block()
            } catch (throwable: Throwable) {
                Log.e("ad-sdk", "$name 回调抛出异常，本次广告按失败处理", throwable)
                onResult(AdResult.ErrorResult("广告加载失败，请稍后再试"))
            }
        }
    }

    companion object {
        /**
         * Returns the logger cached in ref if there is one; otherwise it asks manager.flow and
         * stores the answer back. For example, the first call with an empty ref creates and stores
         * a logger, and a second call returns that same instance. A null ref caches nothing.
         */
        private fun logger(manager: AdManager, slot: AdSlot, placementId: String, ref: Ref.ObjectRef<AdEventLogger?>?): AdEventLogger? {
            return (ref?.element ?: manager.flow.logger(slot, placementId)).also { ref?.element = it }
        }

        private fun recordRefresh(
            autoRefreshLogger: Ref.ObjectRef<AdEventLogger?>,
            loggerRef: Ref.ObjectRef<AdEventLogger?>,
            manager: AdManager,
            slot: AdSlot,
            placementId: String,
            info: AdInfo
        ) {
            logger(manager, slot, placementId, autoRefreshLogger)?.log("auto_refreshed", info)
        }

        private fun recordShown(
            shownLogged: Ref.BooleanRef,
            autoRefreshLogger: Ref.ObjectRef<AdEventLogger?>,
            loggerRef: Ref.ObjectRef<AdEventLogger?>,
            manager: AdManager,
            slot: AdSlot,
            placementId: String,
            info: AdInfo
        ) {
            // Checking and then setting the flag means "shown" is logged at most once per load,
            // however often this is reached.
            if (shownLogged.element) return
            shownLogged.element = true
            logger(manager, slot, placementId, loggerRef)?.log("shown", info)
        }
    }
}

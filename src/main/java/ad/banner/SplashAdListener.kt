/*
 * Turns splash SDK callbacks into at most one AdOutcome each through callback, reporting events to
 * the optional eventLogger. Every handler first checks job.isActive, so callbacks that arrive
 * after the request has ended are ignored. Terminal events cancel the shared timeoutJob holder so
 * the timeout path does not also report. A successful load shows the ad in container only after
 * loader.handleSplashLoaded calls back.
 */
package ad.banner

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import ads.core.AdOutcome
import app.model.AdSlot
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.splash.WMSplashAd
import com.windmill.sdk.splash.WMSplashAdListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import org.json.JSONObject

private class SplashAdListener(
    private val callback: (AdOutcome) -> Unit,
    private val job: CompletableJob,
    private val accountInfo: AccountInfo,
    private val loader: WindmillAdLoader,
    private val activity: Activity,
    private val placementId: String,
    private val timeoutMs: Long,
    private val slot: AdSlot,
    private val eventLogger: AdEventLogger?,
    private val splashAd: WMSplashAd,
    private val container: ViewGroup,
    private val timeoutJob: Ref.ObjectRef<Job?>,
    private val monitorRef: Ref.ObjectRef<InterruptionMonitor?>
) : WMSplashAdListener {
    /**
     * Closing resolves as Completed when accountInfo reports the user dismissed the ad, otherwise
     * as Skipped.
     */
    override fun onSplashClosed(adInfo: AdInfo?) {
        guardedCall("开屏关闭") {
            if (!job.isActive) return
            eventLogger?.report("closed", adInfo = adInfo)
            timeoutJob.element?.cancel()
            callback(if (accountInfo.isUserDismissed) AdOutcome.Completed else AdOutcome.Skipped)
        }
    }

    /**
     * Clicks are only reported: they produce no outcome and leave the timeout running.
     */
    override fun onSplashAdClicked(adInfo: AdInfo?) {
        if (!job.isActive) return
        eventLogger?.report("clicked", adInfo = adInfo)
    }

    override fun onSplashAdFailToPresent(error: WindMillError?, callbackPlacementId: String?) {
        guardedCall("开屏展示失败") {
            if (!job.isActive) return
            eventLogger?.report(
                "show_failed",
                error = error,
                extra = JSONObject().put("callback_placement_id", callbackPlacementId)
            )
            timeoutJob.element?.cancel()
            callback(AdOutcome.Failed(WmErrorMapper.toReason(error)))
        }
    }

    override fun onSplashAdFailToLoad(error: WindMillError?, callbackPlacementId: String?) {
        guardedCall("开屏加载失败") {
            // When the session is no longer valid, a load failure is dropped without an outcome.
            if (!job.isActive || !accountInfo.isSessionValid) return
            eventLogger?.let { logger ->
                val event = WmErrorMapper.toCode(error)
                val extra = JSONObject().put("callback_placement_id", callbackPlacementId)
                // runCatching means a throwing loadFailMessages only leaves adn_load_errors null
                // rather than aborting the report.
                val adnLoadErrors = runCatching { splashAd.loadFailMessages }.getOrNull()
                logger.report(event, error = error, extra = extra.put("adn_load_errors", adnLoadErrors))
            }
            timeoutJob.element?.cancel()
            callback(AdOutcome.Failed(WmErrorMapper.toReason(error)))
        }
    }

    override fun onSplashAdSuccessLoad(callbackPlacementId: String?) {
        guardedCall("开屏加载成功") {
            if (!job.isActive || !accountInfo.isReady) return
            // If either loader check refuses, the outcome is Blocked and nothing is logged or
            // shown.
            if (!loader.canShowSplash(activity, placementId, timeoutMs) || !loader.isAdAvailable(slot)) {
                callback(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                return
            }
            eventLogger?.let { logger ->
                val adInfo = runCatching { splashAd.adInfo }.getOrNull()
                logger.report(
                    "loaded",
                    adInfo,
                    extra = JSONObject().put("callback_placement_id", callbackPlacementId)
                )
            }
            // A load callback without a ready ad counts as no fill and fails.
            if (!splashAd.isReady) {
                eventLogger?.report("no_fill")
                callback(AdOutcome.Failed("暂时没有可播放的广告，请稍后再试"))
                return
            }
            val adInfo = runCatching { splashAd.adInfo }.getOrNull()
            // The show lambda checks job.isActive again, so nothing is shown if the request ended
            // before it was invoked.
            loader.handleSplashLoaded(
                eventLogger = eventLogger,
                adInfo = adInfo,
                callback = {
                    if (job.isActive) {
                        splashAd.showAd(container)
                    }
                }
            )
        }
    }

    override fun onSplashAdSuccessPresent(adInfo: AdInfo?) {
        guardedCall("开屏展示") {
            // Presenting yields no outcome; the final result comes from onSplashClosed.
            if (!job.isActive || !accountInfo.isPresentable) return
            monitorRef.element?.markReady()
            eventLogger?.report("shown", adInfo = adInfo)
            timeoutJob.element?.cancel()
        }
    }

    // A throw inside a callback is logged and reported as a failed load.
    private inline fun guardedCall(label: String, block: () -> Unit) {
        // Because guardedCall is inline, the bare returns in each block exit the calling override.
        // A Throwable from the block, including one from callback, ends in a Failed outcome.
        try {
            block()
        } catch (e: Throwable) {
            Log.e("ad-sdk", "$label 回调抛出异常，本次广告按失败处理", e)
            callback(AdOutcome.Failed("广告加载失败，请稍后再试"))
        }
    }
}

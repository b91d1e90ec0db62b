/*
 * Listens to one interstitial request's SDK callbacks and turns them into reports and outcomes.
 * Load success passes the loader's gates and hands the show decision to InterstitialShowTask via
 * showWhenReady. Load errors, play errors, play start and close cancel the pending job. Every
 * handler except play end and click is wrapped so that a throw becomes a Failed outcome. Each
 * handler first checks that the continuation is still active, so callbacks arriving after the
 * request has ended are ignored, and several also require a specific account state.
 */
package ad.banner

import android.app.Activity
import android.util.Log
import ads.config.AdSlot
import ads.core.AdOutcome
import com.windmill.sdk.WindMillError
import com.windmill.sdk.interstitial.WMInterstitialAd
import com.windmill.sdk.interstitial.WMInterstitialAdListener
import com.windmill.sdk.models.AdInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import org.json.JSONObject

internal class InterstitialAdListenerImpl(
    private val onResult: (AdOutcome) -> Unit,
    private val job: CancellableContinuation<*>,
    private val account: AccountInfo,
    private val loader: AdLoader,
    private val activity: Activity,
    private val placementId: String?,
    private val startedAt: Long,
    private val slot: AdSlot,
    private val reporter: AdEventReporter?,
    private val ad: WMInterstitialAd,
    private val pending: Job,
    private val monitor: Ref.ObjectRef<AdMonitor?>,
    private val onShown: () -> Unit,
) : WMInterstitialAdListener {

    // A callback that throws is logged and reported as a failed ad.
    private inline fun runGuarded(label: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            Log.e("ad-sdk", "$label 回调抛出异常，本次广告按失败处理", e)
            onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
        }
    }

    override fun onInterstitialAdLoadSuccess(placementId: String?) {
        runGuarded("插屏加载成功") {
            // Only an active request whose account reports isLoaded() continues; anything else is
            // dropped silently.
            if (!job.isActive || !account.isLoaded()) return@runGuarded
            // this.placementId is the requested ID. The placementId parameter is the one the SDK
            // passes back, and it only goes into the report.
            if (!loader.canShow(activity, this.placementId, startedAt) ||
                !loader.isSlotAllowed(slot)
            ) {
                onResult(AdOutcome.Blocked("广告暂不可用，请稍后再试"))
                return@runGuarded
            }
            reporter?.report(
                "loaded",
                adInfo = runCatching { ad.adInfo }.getOrNull(),
                extra = JSONObject().put("callback_placement_id", placementId),
            )
            // A ready ad is not shown here. showWhenReady receives InterstitialShowTask as
            // onChecked, and that task decides using the proceed flag it is given.
            if (ad.isReady) {
                loader.showWhenReady(
                    reporter,
                    runCatching { ad.adInfo }.getOrNull(),
                    onChecked = InterstitialShowTask(
                        onResult, job, account, loader, activity, this.placementId, startedAt, slot, ad,
                    ),
                )
            } else {
                // Loaded but not ready is treated as no fill. The pending job is cancelled before
                // the Failed outcome is delivered.
                pending.cancel()
                reporter?.report("no_fill")
                onResult(AdOutcome.Failed("暂时没有可播放的广告，请稍后再试"))
            }
        }
    }

    override fun onInterstitialAdLoadError(error: WindMillError?, placementId: String?) {
        runGuarded("插屏加载失败") {
            // Errors pass the isValid() gate, not isLoaded(), before being reported and delivered.
            if (!job.isActive || !account.isValid()) return@runGuarded
            reporter?.report(
                ErrorMapper.instance.code(error),
                error = error,
                extra = JSONObject()
                    .put("callback_placement_id", placementId)
                    .put("adn_load_errors", runCatching { ad.loadFailMessages }.getOrNull()),
            )
            pending.cancel()
            onResult(AdOutcome.Failed(ErrorMapper.instance.message(error)))
        }
    }

    override fun onInterstitialAdPlayStart(ad: AdInfo?) {
        runGuarded("插屏展示") {
            if (!job.isActive || !account.isShowing()) return@runGuarded
            // monitor is a shared ref that may hold null. markReady() runs only when it holds a
            // monitor.
            monitor.element?.markReady()
            reporter?.report("shown", ad)
            onShown()
            pending.cancel()
        }
    }

    override fun onInterstitialAdPlayEnd(ad: AdInfo?) {
        // Play end and clicks are only reported. They are unguarded and deliver no outcome.
        if (job.isActive) reporter?.report("completed", ad)
    }

    override fun onInterstitialAdPlayError(error: WindMillError?, placementId: String?) {
        runGuarded("插屏展示失败") {
            if (job.isActive) {
                reporter?.report(
                    "show_failed",
                    error = error,
                    extra = JSONObject().put("callback_placement_id", placementId),
                )
                pending.cancel()
                onResult(AdOutcome.Failed(ErrorMapper.instance.message(error)))
            }
        }
    }

    override fun onInterstitialAdClicked(ad: AdInfo?) {
        if (job.isActive) reporter?.report("clicked", ad)
    }

    override fun onInterstitialAdClosed(ad: AdInfo?) {
        runGuarded("插屏关闭") {
            if (job.isActive) {
                reporter?.report("closed", ad)
                pending.cancel()
                // Closing gives Completed when the account reports finished, otherwise Skipped.
                // For example, a close before the account is finished counts as a skip.
                onResult(if (account.isFinished()) AdOutcome.Completed else AdOutcome.Skipped)
            }
        }
    }
}

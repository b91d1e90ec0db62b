/*
 * Runs after the pre-show content check for an interstitial. Given the proceed verdict, it shows
 * the ad only when the request is still active, the account is playable, every loader gate passes
 * and the ad is ready.
 */
package ad.banner

import android.app.Activity
import android.util.Log
import ads.config.AdSlot
import ads.core.AdOutcome
import com.windmill.sdk.interstitial.WMInterstitialAd
import kotlinx.coroutines.CancellableContinuation

internal class InterstitialShowTask(
    private val onResult: (AdOutcome) -> Unit,
    private val job: CancellableContinuation<*>,
    private val account: AccountInfo,
    private val loader: AdLoader,
    private val activity: Activity,
    private val placementId: String?,
    private val startedAt: Long,
    private val slot: AdSlot,
    private val ad: WMInterstitialAd,
) : (Boolean) -> Unit {

    override fun invoke(proceed: Boolean) {
        try {
            // An inactive request or an unplayable account delivers no outcome at all from here.
            if (job.isActive && account.isPlayable()) {
                // A false verdict, a failed canShow or a disallowed slot gives Blocked. A
                // ready-check failure gives Failed instead.
                if (!proceed ||
                    !loader.canShow(activity, placementId, startedAt) ||
                    !loader.isSlotAllowed(slot)
                ) {
                    onResult(AdOutcome.Blocked("暂时没有可播放的广告，请稍后再试"))
                } else if (!ad.isReady) {
                    onResult(AdOutcome.Failed("暂时没有可播放的广告，请稍后再试"))
                } else {
                    ad.showAd(activity, HashMap())
                }
            }
        } catch (e: Throwable) {
            Log.e("ad-sdk", "广告内容检查后展示 回调抛出异常，本次广告按失败处理", e)
            onResult(AdOutcome.Failed("广告加载失败，请稍后再试"))
        }
    }
}

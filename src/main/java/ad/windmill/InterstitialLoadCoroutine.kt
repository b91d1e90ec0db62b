/*
 * Suspends until an interstitial ad settles, yielding a VideoAd. A timeout job is launched in the
 * caller's scope before anything is attached. That job and the ad are then passed to both the
 * listener and the cancellation handler, and the listener and the timeout share jobRef and finish.
 */
package ad.windmill

import android.app.Activity
import app.model.AdSlot
import com.windmill.sdk.interstitial.WMInterstitialAd
import com.windmill.sdk.interstitial.WMInterstitialAdRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.jvm.internal.n0_2

private suspend fun CoroutineScope.loadInterstitial(
    activity: Activity,
    adSlot: AdSlot,
    placementId: String,
    eventTracker: AdEventTracker?,
): VideoAd = suspendCancellableCoroutine { cont ->
    val interstitialAd = WMInterstitialAd(
        activity,
        WMInterstitialAdRequest(adSlot.unitId(), placementId, HashMap())
    )
    val finish = ContinuationHelper.resumeCallback(cont)
    // 超时协程与广告监听器共享的引用
    val jobRef = n0_2()
    val timeoutJob = launch {
        interstitialTimeout(jobRef, interstitialAd, eventTracker, finish)
    }
    interstitialAd.setInterstitialAdListener(
        InterstitialAdListener(finish, cont, eventTracker, interstitialAd, timeoutJob, activity, jobRef)
    )
    cont.invokeOnCancellation(InterstitialCancelHandler(eventTracker, timeoutJob, interstitialAd))
    // Loading starts only after the listener and cancellation handler are attached, so no early
    // callback or cancel can arrive before they are in place.
    interstitialAd.loadAd()
}

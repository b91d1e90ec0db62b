/*
 * Runs one ad request for WindmillAdLoader, the adPreparer. It first asks the loader's
 * WindmillAdManager whether the slot may show, which also starts the SDK and binds the user; a
 * refusal is the request's outcome, and for a native slot it is also reported as a preparation
 * cancel. Banner requests are then throttled per slot code. An ad without a host view (splash,
 * reward, interstitial) holds the full-screen lock of the loader's AdSessionGate while it runs; a
 * lock already held refuses the request. The request's event reporter reports it as requested,
 * and newLoadRequest loads and shows the ad with the bound user id and that reporter. A Rewarded
 * outcome is reported as rewarded.
 */
package ad.banner

import android.view.ViewGroup
import ads.core.AdOutcome
import app.model.AdSlot
import app.model.AdType

internal class AdDisplayFlow(
    private val pageSlot: AdSlot,
    private val adKind: AdType,
    private val host: ViewGroup?,
    private val adPreparer: WindmillAdLoader,
    private val newLoadRequest: suspend (userId: String?, reporter: AdEventReporter?) -> AdOutcome,
) {
    suspend fun loadAndDisplay(): AdOutcome {
        adPreparer.manager.checkAdReadiness(pageSlot)?.let { refusal ->
            if (adKind == AdType.NATIVE) adPreparer.reportPreparation(pageSlot, refusal.reasonCode())
            return refusal
        }
        val userId = adPreparer.manager.getUserId()
        if (adKind == AdType.BANNER) adPreparer.rateLimiter.throttle(pageSlot.code)
        val screenLock = if (host == null) {
            adPreparer.display.acquireAll() ?: return AdOutcome.Blocked("其他广告正在展示，请稍后再试", "screen_busy")
        } else {
            null
        }
        try {
            val reporter = adPreparer.execution.newRecord(pageSlot, System.currentTimeMillis(), pageSlot.scene, userId)
            reporter?.report("requested")
            val outcome = newLoadRequest(userId, reporter)
            if (outcome is AdOutcome.Rewarded) reporter?.report("rewarded")
            return outcome
        } finally {
            screenLock?.close()
        }
    }

    private fun AdOutcome.reasonCode(): String = when (this) {
        is AdOutcome.Deferred -> code
        is AdOutcome.Blocked -> code
        is AdOutcome.Failed -> code
        else -> toString()
    }
}

/*
 * Runs loadAd for the placement. Only NATIVE loads are bounded by the configured native timeout.
 */
package ad.banner

import ads.core.AdOutcome
import app.model.AdDisplayConfig
import app.model.AdType
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun timeoutLoadCoroutine(
    adType: AdType,
    loadAd: suspend (String, AdEventLogger?) -> AdOutcome,
    placementId: String,
    eventLogger: AdEventLogger?
): AdOutcome {
    if (adType != AdType.NATIVE) return loadAd(placementId, eventLogger)
    val timeout = AdDisplayConfig.nativeLoadingTimeoutMs
    // On timeout, withTimeoutOrNull cancels loadAd and yields null, which becomes a Failed
    // outcome. Other ad types wait without a limit.
    return withTimeoutOrNull(timeout) { loadAd(placementId, eventLogger) }
        ?: AdOutcome.Failed("广告加载超时，请稍后再试")
}
